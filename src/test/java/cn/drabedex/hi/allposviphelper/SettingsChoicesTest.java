/*
 * Drives the settings screen under Robolectric: choosing the shop from the server's list, choosing
 * a paired Bluetooth printer and test-printing on it, editing the quick-pay amount and auto-print
 * flag, and refusing a scanned tenant code that does not decrypt. Rows are tapped through the
 * preference ListView as a user would. Each change is checked in the saved preferences, in the
 * application object and in the row summaries. Screens opened for a result are built from the
 * started intent, and their results are fed back by hand.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** The settings screen's choices: shop, printer, test print, and a scanned tenant code. */
@RunWith(RobolectricTestRunner.class)
public class SettingsChoicesTest {
    private StandInServer server;
    private PreferenceActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        loadApp();
        activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // The tenant row starts out showing the bare tenant id; waiting until that changes lets
        // the screen's startup load finish before a test taps anything.
        waitFor(() -> !activity.findPreference("tenantName").getSummary().toString().equals("T1001"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the preference row with this key, as the user does. */
    private void tapRow(String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter items and clicks the first Preference whose key matches; a missing key
        // fails the test instead of doing nothing.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** MessageBox's confirming button (确定) is its negative one. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the click's handler, so saved values can be read right
        // after.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void shopIsChosenFromTheServersList() throws Exception {
        AlertDialog before = latestDialog();
        tapRow("shopName");
        AlertDialog list = waitForDialog(before);
        // Index 1 is the second shop in the list, S02, as the asserts below show.
        shadowOf(list).clickOnItem(1);
        // Picking a shop asks for confirmation first, and the question names the shop picked.
        AlertDialog question = latestDialog();
        assertTrue(message(question).contains("解放路店"));
        confirm(question);
        assertEquals("S02", prefs().getString(AllposContents.SHOP, ""));
        assertEquals("解放路店", prefs().getString(AllposContents.SHOPNAME, ""));
        assertEquals("S02", app().getCurShopId());
        assertEquals("解放路店", activity.findPreference("shopName").getSummary());
    }

    @Test
    public void printerIsChosenFromThePairedDevicesAndTestPrintsOnTheLastChosen() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice a = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(a).setName("PT-210");
        BluetoothDevice b = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(b).setName("PT-B");
        // A LinkedHashSet keeps insertion order, so row 0 of the device list is the first device
        // and row 1 the second.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(a, b)));
        // Cleared so no print service left by another test is reused.
        PrintData.mService = null;

        choosePrinter(0);
        assertEquals("PT-210", prefs().getString(AllposContents.PRINTENAME, ""));
        assertEquals("00:11:22:33:44:55", prefs().getString(AllposContents.PRINTERADDRESS, ""));
        assertEquals("00:11:22:33:44:55", app().getPrinterAddress());
        ByteArrayOutputStream toA = new ByteArrayOutputStream();
        InputStream sinkA = sink(a);
        testPrintReaches(sinkA, toA);

        // the shadow devices share one socket: the next connection gets a new one
        ShadowBluetoothDevice.reset();
        choosePrinter(1);
        assertEquals("66:77:88:99:AA:BB", app().getPrinterAddress());
        testPrintReaches(sink(b), new ByteArrayOutputStream());
        List<ShadowLog.LogItem> connects = ShadowLog.getLogsForTag("准备连接设备");
        // The last connect log names the second printer, so the test print after the switch went
        // to the new address.
        assertEquals("66:77:88:99:AA:BB", connects.get(connects.size() - 1).msg);
        int before = toA.size();
        drain(sinkA, toA);
        // Draining the first printer's sink again adds nothing: no bytes reached it after the
        // switch.
        assertEquals(before, toA.size());
    }

    private void choosePrinter(int row) {
        tapRow("printName");
        // The printer row starts DeviceListActivity for a result; that screen is built from the
        // same intent, one row is clicked, and its result is returned to the settings screen as
        // the system would.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        ListView list = (ListView) devices.findViewById(R.id.device_listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent chosen = shadowOf(devices).getResultIntent();
        shadowOf(activity).receiveResult(pick.intent, shadowOf(devices).getResultCode(), chosen);
        // Choosing a printer also asks for confirmation before it is stored.
        confirm(latestDialog());
    }

    /** Taps 测试打印 and waits for the whole test print: its text and its three barcodes, 240 bytes. */
    private void testPrintReaches(InputStream sink, ByteArrayOutputStream printed) throws Exception {
        rowButton(R.id.mytest).performClick();
        // Waiting for all 240 bytes, not just the first ones, keeps the tail of this print from
        // turning up in a later drain.
        waitFor(() -> drain(sink, printed).length >= 240);
        assertTrue(indexOf(printed.toByteArray(), "欢迎光临示例商场".getBytes("GB2312")) >= 0);
    }

    private static InputStream sink(BluetoothDevice printer) throws Exception {
        // The socket made here hands back the same output sink the app's connection writes to.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        return shadowOf(socket).getOutputStreamSink();
    }

    @Test
    public void fastPayAmountAndAutoPrintFlagsReachTheApp() {
        tapRow("fastpaymoney");
        ((android.preference.EditTextPreference) activity.findPreference("fastpaymoney")).getEditText().setText("20");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("20", app().getFastPayAmount());
        assertEquals("20", activity.findPreference("fastpaymoney").getSummary());

        // Tapping a checkbox row toggles it; the flag starts false, so one tap turns it on.
        tapRow(AllposContents.AUTOPRINTWHENFASTPAY);
        assertTrue(prefs().getBoolean(AllposContents.AUTOPRINTWHENFASTPAY, false));
        // the launcher loads the flag again when the settings screen returns
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(start, R.id.login_set);
        // Returning from settings with result code 0 and no data is enough for the launcher to
        // reload the flag and the quick-pay amount.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, 0, null);
        assertTrue(app().isFastPayPrint());
        assertEquals("20", text(start, R.id.allpospayamount));
    }

    @Test
    public void aScannedTenantCodeThatDoesNotDecryptIsNotSaved() {
        String saved = prefs().getString(AllposContents.TENANT, "");
        tapRow("tenantName");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The screen reads the Barcode extra even though the result code is 0, as the refusal
        // dialog below shows.
        assertEquals(2017, scan.requestCode);
        shadowOf(activity).receiveResult(scan.intent, 0, new Intent().putExtra("Barcode", "bm90IGEgdGVuYW50IGNvZGU="));
        // The barcode is not valid encrypted tenant data, so the saved tenant must be left exactly
        // as it was.
        assertEquals(saved, prefs().getString(AllposContents.TENANT, ""));
        // refused: the tenant in use stays, and no switch is announced
        assertEquals(TENANT_ID, app().getTenantId());
        assertTrue(message(latestDialog()), message(latestDialog()).contains("无效的商户信息"));
    }

    private android.view.View rowButton(int id) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built anew with getView; the first one holding the id supplies the
            // button to click.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null) {
                return row.findViewById(id);
            }
        }
        throw new AssertionError("no button");
    }
}
