/*
 * Fills three parallel lists from the adapter's bonded devices in one pass (display rows, names to
 * return, addresses), so one list position indexes all three; a tap returns that position's name
 * and address with RESULT_OK and finishes.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * 选择打印设备: 列出已配对的蓝牙设备, 每行"名称\n地址"; 点选一行即带回名称和地址
 * (RESULT_OK) 并关闭。Without a paired device the list shows 无已配对设备.
 */
public class DeviceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static String EXTRA_DEVICE_NAME = "device_name";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    ListView listview = null;
    ArrayList<String> rows = new ArrayList<String>();
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setTitle("选择打印设备");
        // Without a choice the caller gets RESULT_CANCELED and no data.
        setResult(Activity.RESULT_CANCELED);
        listview = (ListView) findViewById(R.id.device_listview);
        // The empty view is shown while rows is empty: no adapter, no bonded devices, or no
        // permission.
        listview.setEmptyView(findViewById(R.id.device_empty));
        loadDevices();
        // The adapter gets rows only after loadDevices has filled it, so no change notification is
        // needed.
        listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        listview.setOnItemClickListener(this);
    }

    /**
     * 方法描述: 读取已配对设备
     */
    private void loadDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        try {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices == null) {
                return;
            }
            for (BluetoothDevice device : devices) {
                String address = device.getAddress();
                String name = device.getName();
                // The row shows 未知设备 for a missing or empty name, while the returned name falls
                // back to the address; an unnamed device reads 未知设备 above its address but comes
                // back with its address as both name and address.
                rows.add((name == null || name.length() < 1 ? "未知设备" : name) + "\n" + address);
                // A device without a name is stored under its address.
                names.add(name == null || name.length() < 1 ? address : name);
                addresses.add(address);
            }
        } catch (SecurityException ex) {
            // No Bluetooth permission: the list stays empty.
            Log.e("DeviceListActivity", "读取已配对设备失败:" + ex.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // position indexes names and addresses in the same order rows was built, since the list
        // shows rows unsorted.
        intent.putExtra(EXTRA_DEVICE_NAME, names.get(position));
        intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
