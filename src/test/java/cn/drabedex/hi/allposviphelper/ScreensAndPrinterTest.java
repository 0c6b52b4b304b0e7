/*
 * Opens every activity in the manifest and checks its key views, and prints receipts to a
 * Bluetooth printer through Robolectric's shadow device sockets. It also checks the wait tip, the
 * paired-device list and the sale detail report. setUp grants the Bluetooth connect and coarse
 * location permissions and enables the shadow adapter before each test. tearDown disconnects the
 * printer so one test's connection is not left for the next. The printer tests read the bytes the
 * app wrote from the socket's output sink and search them for GB2312-encoded sequences.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensAndPrinterTest {
    /**
     * Printer address used here; the device list row for it reads the name, a newline, then this
     * address.
     */
    private static final String PRINTER = "00:11:22:33:44:55";

    @After
    public void tearDown() {
        PrintData.disconnectPrint();
    }

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.ACCESS_COARSE_LOCATION");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void everyDeclaredScreenOpensWithItsViews() throws Exception {
        // Views shared by the member lookup screens and by the undo screens.
        int[] vip = {R.id.allpospayid, R.id.vipinfolist, R.id.allpospayok};
        int[] undo = {R.id.allpospayid, R.id.vipinfolist, R.id.edt_allposdopayid};
        Map<Class<?>, int[]> screens = new HashMap<>();
        screens.put(LoginActivity.class, new int[]{R.id.login_mobile, R.id.login_pwd, R.id.login_remember,
                R.id.allpospayamount, R.id.login_panel, R.id.menu_panel, R.id.main_nav});
        screens.put(payForActivity.class, new int[]{R.id.allpospayamount, R.id.allpospayid, R.id.payidforpay,
                R.id.allpospayok});
        screens.put(VipInfoActivity.class, vip);
        screens.put(VipRechargeActivity.class, new int[]{R.id.allpospayid, R.id.vipinfolist, R.id.allpospayamount,
                R.id.info_ruletips, R.id.edt_paymentway, R.id.edt_allpospayamount});
        screens.put(VipRechargeCsActivity.class, new int[]{R.id.allpospayid, R.id.vipinfolist, R.id.allpospayamount,
                R.id.info_ruletips, R.id.edt_paymentway, R.id.edt_allpospayamount, R.id.use_autopay});
        screens.put(VipFastpayforcsActivity.class, new int[]{R.id.allpospayid, R.id.vipinfolist,
                R.id.info_ruletips, R.id.edt_allpospayamount});
        screens.put(VipIntegralActivity.class, new int[]{R.id.allpospayid, R.id.vipinfolist, R.id.allpospayamount});
        screens.put(VipVoucherActivity.class, new int[]{R.id.allpospayid, R.id.vipinfolist, R.id.allpospayamount});
        screens.put(UnFastpayActivity.class, undo);
        screens.put(UnPayCsActivity.class, undo);
        screens.put(UnRechargeActivity.class, new int[]{R.id.allpospayid, R.id.vipinfolist, R.id.edt_allposdopayid,
                R.id.isRecharge});
        screens.put(ReportsActivity.class, new int[]{R.id.report_nav, R.id.report_shopname, R.id.report_sheetcount,
                R.id.report_sheetamount, R.id.sheet_getmoney, R.id.sheet_avgprice});
        screens.put(PosPayReportActivity.class, new int[]{R.id.posreport_details, R.id.posreport_type,
                R.id.sumForAmount, R.id.btn_fromdt, R.id.btn_todt});
        screens.put(PosDetailReportActivity.class, new int[]{R.id.posreport_details});
        screens.put(DeviceListActivity.class, new int[]{R.id.device_listview, R.id.device_empty});
        // Every activity the manifest declares, so a screen added there is opened too.
        ActivityInfo[] declared = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        assertTrue(declared.length >= 17);
        PreferenceActivity pref = null;
        for (ActivityInfo info : declared) {
            Class<? extends Activity> c = Class.forName(info.name).asSubclass(Activity.class);
            // Every screen gets the same extras, a VIP payment of 12.5, so screens that read
            // payment extras have them and must not be finishing right after setup.
            Intent intent = new Intent(app(), c)
                    .putExtra("payType", "VIP").putExtra("payName", "会员卡").putExtra("payAmount", 12.5);
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            assertFalse(info.name, a.isFinishing());
            // A screen missing from the map is only opened and checked not to be finishing.
            for (int id : screens.getOrDefault(c, new int[0])) {
                assertNotNull(info.name + " " + a.getResources().getResourceEntryName(id), a.findViewById(id));
            }
            // PreferenceActivity is kept for the checks after the loop; opening it without the
            // main settings must show a dialog saying configuration is unfinished.
            if (a instanceof PreferenceActivity) {
                pref = (PreferenceActivity) a;
                assertTrue(message(latestDialog()).contains("尚未完成主要参数配置"));
            }
        }
        // The settings list must hold these four keys, and its last adapter row must contain the
        // myprint button.
        for (String key : new String[]{"tenantName", "shopName", "printName", "fastpaymoney"}) {
            assertNotNull(key, pref.findPreference(key));
        }
        ListView list = pref.getListView();
        View buttons = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertNotNull(buttons.findViewById(R.id.myprint));
    }

    @Test
    public void printSheetReachesThePrinterSocket() throws Exception {
        loadApp();
        PrintData.mService = null;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
        shadowOf(device).setName("BT-Printer");
        // The shadow device hands out one socket: the app's connect gets this one.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        // The shop title and body are printed, and the test waits until the bytes in end appear in
        // the sink.
        new PrintData(app(), "BT-Printer", PRINTER, null).printSheet(app(), "测试小店", "合计:10.00\n");
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] end = "\n欢迎光临".getBytes("GB2312");
        // The wait ends once the bytes gathered in got contain end; the search is over bytes
        // because the output mixes printer commands with GB2312 text.
        waitFor(() -> indexOf(drain(sink, got), end) >= 0);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(new byte[]{0x1b, 0x61, 0x01, 0x1d, 0x21, 0x11}); // centre, double size
        head.write("测试小店\n".getBytes("GB2312"));
        // The header must be the command bytes directly followed by the shop name, not just both
        // somewhere in the output.
        assertTrue(indexOf(got.toByteArray(), head.toByteArray()) >= 0);
    }

    @Test
    public void aPrintAfterAFailedConnectionPrintsItselfOnceThePrinterIsOn() throws Exception {
        loadApp();
        PrintData.mService = null;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // the printer is off: connecting fails
        new PrintData(app(), "BT-Printer", PRINTER, null).printSheet(app(), "第一张", "合计:10.00\n");
        waitFor(() -> "无法连接打印机,请检查打印机是否开启".equals(ShadowToast.getTextOfLatestToast()));
        ShadowBluetoothDevice.reset(); // the printer is switched on: the next connection gets a new socket
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        new PrintData(app(), "BT-Printer", PRINTER, null).printSheet(app(), "第二张", "合计:20.00\n");
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        waitFor(() -> indexOf(drain(sink, got), "\n欢迎光临".getBytes("GB2312")) >= 0);
        // Only the second receipt reaches the new socket; the first one is not sent again after
        // its connection failed.
        assertTrue(indexOf(got.toByteArray(), "第二张".getBytes("GB2312")) >= 0);
        assertEquals(-1, indexOf(got.toByteArray(), "第一张".getBytes("GB2312")));
    }

    @Test
    public void aWaitTipLeftByAClosedScreenIsNotReusedByTheNext() {
        // The first screen's tip is cancelled and that screen is destroyed; a waitTips call on a
        // new screen must then give a new, showing dialog, and an empty text must hide it.
        ActivityController<VipInfoActivity> first = Robolectric.buildActivity(VipInfoActivity.class).setup();
        app().waitTips(first.get(), "正在查询会员信息,请稍候...");
        Dialog left = ShadowDialog.getLatestDialog();
        left.cancel(); // the user backs out of the wait and closes the screen
        first.pause().stop().destroy();
        VipInfoActivity next = Robolectric.buildActivity(VipInfoActivity.class).setup().get();
        app().waitTips(next, "正在查询会员信息,请稍候...");
        Dialog tip = ShadowDialog.getLatestDialog();
        assertNotSame(left, tip);
        assertTrue(tip.isShowing());
        app().waitTips(next, "");
        assertFalse(tip.isShowing());
    }

    @Test
    public void deviceListReturnsTheTappedPairedDevice() {
        // Two paired devices, one of them unnamed; the row is found by its text rather than by
        // position.
        BluetoothDevice named = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(named).setName("BT-Printer");
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
        bonded.add(named);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.device_listview);
        int row = 0;
        while (!String.valueOf(list.getAdapter().getItem(row)).equals("BT-Printer\n" + PRINTER)) {
            row++;
        }
        // Tapping the row must finish the screen with RESULT_OK and the device's name and address
        // as extras.
        shadowOf(list).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("BT-Printer", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
        assertEquals(PRINTER, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertTrue(a.isFinishing());
    }

    @Test
    public void detailReportListsSavedSalesAndReturns() {
        loadApp();
        DbService db = new DbService(app());
        // Each add is closed with finished() before the next. The last amounts total 10 + 5.5 =
        // 15.50 for S0001 and 5 + 2.25 = 7.25 for the way-B sheet R0001, which the report marks 退.
        SheetSaleInfo sale = new SheetSaleInfo(app(), db, AllposContents.SHEETTYPE.SALE.getSheetType(), "S0001");
        sale.add("I1", "可乐", "690001", "", 2, 5, 5, 10);
        sale.finished();
        sale.add("I2", "面包", "690002", "", 1, 5.5, 5.5, 5.5);
        sale.finished();
        assertTrue(sale.save());
        SheetSaleInfo back = new SheetSaleInfo(app(), db, AllposContents.SHEETTYPE.SALE.getSheetType(), "R0001");
        back.setSheetWay("B");
        back.add("I1", "可乐", "690001", "", 1, 5, 5, 5);
        back.finished();
        back.add("I3", "牛奶", "690003", "", 1, 2.25, 2.25, 2.25);
        back.finished();
        assertTrue(back.save());
        PosDetailReportActivity a = Robolectric.buildActivity(PosDetailReportActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.posreport_details);
        assertEquals(2, list.getAdapter().getCount());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.append(text(v, R.id.sheetno)).append(' ').append(text(v, R.id.sheettype)).append(' ')
                    .append(text(v, R.id.sheetamount)).append(';');
        }
        assertTrue(rows.toString(), rows.toString().contains("S0001 销 15.50;"));
        assertTrue(rows.toString(), rows.toString().contains("R0001 退 7.25;"));
    }

    /**
     * Reads a TextView inside a list row; declared in this class, it takes precedence over the
     * statically imported text here.
     */
    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
