/*
 * Drives the member service-card screens end to end under Robolectric against a local HTTP server:
 * buying uses (service recharge), spending them, and undoing a consumption, a stored-value
 * recharge or a service recharge. In the server's data, member V1001 starts with 500 in stored
 * value and a 10-use item with 6 uses left, and each test looks that card up before acting. The
 * screens get their replies off the main thread, so each step goes through waitFor and the dialog
 * helpers, which idle the main looper until the expected text or dialog appears.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Service cards: recharge, consumption, undo of a consumption, undo of a recharge / service recharge. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCardJobsTest {
    private StandInServer server;

    /**
     * The server must be running and its tenant saved before loadApp reads those settings;
     * PrintData.mService is static, so it is cleared first to keep an earlier test's value out of
     * this one.
     */
    @Before
    public void setUp() throws Exception {
        PrintData.mService = null;
        server = startServer();
        loadApp();
    }

    @After
    public void tearDown() {
        // startServer also sets the JVM-wide proxy properties, which stay set; only the server
        // itself is stopped here.
        server.stop();
    }

    @Test
    public void serviceRechargeAddsUsesShownByTheFollowUpLookup() throws Exception {
        VipRechargeCsActivity a = open(VipRechargeCsActivity.class);
        rechargeTwoCarWashes(a);
        // After the purchase the screen looks the card up again by itself, and the old 10-use
        // record still shows 6 left beside the new 20-use one, so a purchase adds a record instead
        // of topping up the old one.
        assertTrue(text(a, R.id.vipinfolist).contains("购买10次\n当前剩余6次"));
    }

    @Test
    public void serviceRechargeWithCollectionOpensThePaymentAndSendsWhenPaid() throws Exception {
        VipRechargeCsActivity a = open(VipRechargeCsActivity.class);
        lookup(a, "当前剩余6次");
        pick(a, R.id.btn_rechargerule, 0);
        pick(a, R.id.btn_paymentway, 0); // 现金
        type(a, R.id.edt_allpospayamount, "2");
        ((CheckBox) a.findViewById(R.id.use_autopay)).setChecked(true);
        click(a, R.id.allposviprechargecs);
        ShadowActivity.IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(payForActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals("CASH", pay.intent.getStringExtra("payType"));
        assertEquals(60, pay.intent.getDoubleExtra("payAmount", 0), 0);
        // The payment screen is built from the very intent the recharge screen started, and its
        // result code and data are handed back, which is what lets the recharge go out.
        payForActivity cash = Robolectric.buildActivity(payForActivity.class, pay.intent).setup().get();
        shadowOf(a).receiveResult(pay.intent, shadowOf(cash).getResultCode(), shadowOf(cash).getResultIntent());
        waitFor(() -> text(a, R.id.vipinfolist).contains("购买20次\n当前剩余20次"));
    }

    @Test
    public void consumptionTakesUsesAndMoreThanLeftIsRefused() throws Exception {
        VipFastpayforcsActivity a = open(VipFastpayforcsActivity.class);
        lookup(a, "当前剩余6次");
        pick(a, R.id.btn_rechargerule, 0); // MS0001 洗车, 6 left
        // Asking for 7 uses with 6 left is refused; asking for 2 then goes through and leaves 6 −
        // 2 = 4.
        type(a, R.id.edt_allpospayamount, "7");
        String refusal = message(press(a, R.id.allposviprechargecs));
        assertTrue(refusal, refusal.contains("次卡剩余次数不足,剩余6次"));
        type(a, R.id.edt_allpospayamount, "2");
        assertTrue(message(press(a, R.id.allposviprechargecs)).contains("次卡消费成功"));
        lookup(a, "当前剩余4次");
    }

    @Test
    public void consumptionScannedCardIsLookedUpAndANewMemberMustPickItsOwnItem() throws Exception {
        VipFastpayforcsActivity a = open(VipFastpayforcsActivity.class);
        lookup(a, "当前剩余6次");
        pick(a, R.id.btn_rechargerule, 0); // V1001's 洗车
        // Scanning another card replaces the member: V1003 has no service records, so the item
        // picked for V1001 above must not carry over, and the spend is refused with a toast.
        scan(a, "V1003");
        waitFor(() -> text(a, R.id.vipinfolist).contains("王五") && text(a, R.id.vipinfolist).contains("当前会员无充次记录"));
        type(a, R.id.edt_allpospayamount, "1");
        click(a, R.id.allposviprechargecs);
        assertEquals("请先选择扣次项目!", ShadowToast.getTextOfLatestToast());
        // Looking V1001 up again still shows 6 left, so the refused spend took nothing.
        lookup(a, "当前剩余6次");
    }

    @Test
    public void consumptionUndoPickedFromTheServerListGivesUsesBackOnce() throws Exception {
        VipFastpayforcsActivity pay = open(VipFastpayforcsActivity.class);
        lookup(pay, "当前剩余6次");
        pick(pay, R.id.btn_rechargerule, 0);
        type(pay, R.id.edt_allpospayamount, "2");
        // Spends 2 of the 6 uses so there is a consumption to undo.
        press(pay, R.id.allposviprechargecs);

        UnPayCsActivity a = open(UnPayCsActivity.class);
        lookup(a, "当前剩余4次");
        // Picks the first sheet of the list the undo screen gets from the server for this member.
        pick(a, R.id.btn_getdosheetlist, 0);
        assertTrue(message(press(a, R.id.allposvipundo)).contains("撤销消费成功"));
        lookup(a, "当前剩余6次");
        String again = message(press(a, R.id.allposvipundo));
        assertTrue(again, again.contains("不能重复撤销"));
    }

    @Test
    public void rechargeAndServiceRechargeUndoneFromTheLocalList() throws Exception {
        // every screen prints to this printer
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Robolectric's shadow socket exposes what the app writes to this device as an input
        // stream, which drain reads piece by piece into printed.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        app().setPrinterAddress("00:11:22:33:44:55");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The text is searched for in the raw bytes the printer receives, so it is encoded as
        // GB2312 to match them.
        byte[] moneyLine = "本次撤销".getBytes("GB2312");

        VipRechargeActivity r = open(VipRechargeActivity.class);
        lookup(r, "储值:500");
        pick(r, R.id.btn_paymentway, 0);
        // Recharging 100 with 20 given on top takes the balance from 500 to 620.
        pick(r, R.id.btn_rechargerule, 0); // R01: 100, 20 present
        click(r, R.id.allposvipintegral);
        waitFor(() -> text(r, R.id.vipinfolist).contains("充值后余额:620.0"));
        rechargeTwoCarWashes(open(VipRechargeCsActivity.class));

        UnRechargeActivity a = open(UnRechargeActivity.class);
        lookup(a, "储值:620");
        pick(a, R.id.btn_getdosheetlist, 0);
        // Undoing the first recharge sheet reverses both the 100 and the 20 given with it, 620
        // back to 500, and prints the undo amount.
        assertTrue(message(press(a, R.id.allposvipundo)).contains("撤消交易成功"));
        waitFor(() -> text(a, R.id.vipinfolist).contains("撤销后余额:500.0"));
        waitFor(() -> indexOf(drain(sink, printed), moneyLine) >= 0);
        // then, without a new lookup, the service-card undo: no money moves, none is shown or printed
        ((RadioGroup) a.findViewById(R.id.isRecharge).getParent()).getChildAt(1).performClick();
        pick(a, R.id.btn_getdosheetlist, 0);
        // The info text is kept so the wait below can tell when the service-card undo has redrawn
        // it.
        String before = text(a, R.id.vipinfolist);
        assertTrue(message(press(a, R.id.allposvipundo)).contains("撤消交易成功"));
        waitFor(() -> !text(a, R.id.vipinfolist).equals(before));
        assertTrue(text(a, R.id.vipinfolist).contains("储值:500"));
        assertFalse(text(a, R.id.vipinfolist).contains("本次撤销"));
        // a line sent now reaches the printer after all that the undos printed
        new PrintData(a, "", "00:11:22:33:44:55", null).PrintSendData("END\n");
        waitFor(() -> indexOf(drain(sink, printed), "END\n".getBytes("GB2312")) >= 0);
        byte[] all = printed.toByteArray();
        // Searching again from one byte past the first match must find nothing: the money line was
        // printed once, by the stored-value undo only.
        assertEquals(-1, indexOf(Arrays.copyOfRange(all, indexOf(all, moneyLine) + 1, all.length), moneyLine));
        // Each undo writes one local row: -100 for the recharge (the 20 given is not in the
        // amount) and -60 for the two service units.
        assertEquals(1, rows("n_amount=-100 and c_remark='撤消充值'"));
        assertEquals(1, rows("n_amount=-60 and c_remark='撤消充值'"));
    }

    @Test
    public void aCardScannedAfterARechargeOrItsUndoIsAPlainLookup() throws Exception {
        VipRechargeActivity r = open(VipRechargeActivity.class);
        lookup(r, "储值:500");
        pick(r, R.id.btn_paymentway, 0);
        pick(r, R.id.btn_rechargerule, 0);
        click(r, R.id.allposvipintegral);
        waitFor(() -> text(r, R.id.vipinfolist).contains("充值后余额:620.0"));
        // Scanning the card after a recharge must be a plain lookup: the balance shows 620 and no
        // trade number from the finished recharge is left on screen.
        scan(r, "V1001");
        waitFor(() -> text(r, R.id.vipinfolist).contains("储值:620"));
        assertFalse(text(r, R.id.vipinfolist).contains("交易流水号"));

        UnRechargeActivity a = open(UnRechargeActivity.class);
        lookup(a, "储值:620");
        pick(a, R.id.btn_getdosheetlist, 0);
        assertTrue(message(press(a, R.id.allposvipundo)).contains("撤消交易成功"));
        waitFor(() -> text(a, R.id.vipinfolist).contains("撤销后余额:500.0"));
        scan(a, "V1001");
        waitFor(() -> text(a, R.id.vipinfolist).contains("储值:500"));
        assertFalse(text(a, R.id.vipinfolist).contains("交易流水号"));
    }

    /** SI01 洗车 (10 uses, 30.00) × 2 for V1001, paid in cash; waits for the screen's follow-up lookup. */
    private static void rechargeTwoCarWashes(VipRechargeCsActivity a) throws Exception {
        lookup(a, "当前剩余6次");
        pick(a, R.id.btn_rechargerule, 0);
        pick(a, R.id.btn_paymentway, 0);
        type(a, R.id.edt_allpospayamount, "2");
        click(a, R.id.allposviprechargecs);
        // The wait ends on the screen's own follow-up lookup, which shows the new record of 2 × 10
        // = 20 uses, none spent.
        waitFor(() -> text(a, R.id.vipinfolist).contains("购买20次\n当前剩余20次"));
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() runs the activity through create, start and resume, so its views and listeners
        // exist before any click.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * All the screens use the same ids for the card field, OK button and info view, so this works
     * on any of them; it returns only once the expected text shows.
     */
    private static void lookup(Activity a, String shows) throws Exception {
        type(a, R.id.allpospayid, "V1001");
        click(a, R.id.allpospayok);
        waitFor(() -> text(a, R.id.vipinfolist).contains(shows));
    }

    private static AlertDialog press(Activity a, int button) throws Exception {
        // Taking the latest dialog first lets waitForDialog skip one already on screen and wait
        // for the one this click opens.
        AlertDialog before = latestDialog();
        click(a, button);
        return waitForDialog(before);
    }

    private static void pick(Activity a, int button, int item) throws Exception {
        // Chooses a row from the list dialog a button opens, such as the first rule or the first
        // payment way.
        shadowOf(press(a, button)).clickOnItem(item);
    }

    private static int rows(String where) {
        // The condition is pasted into the SQL as given; rows are counted in the local acc_paylist
        // table.
        Cursor c = new DbService(app()).query("select * from acc_paylist where " + where, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
