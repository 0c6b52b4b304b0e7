/*
 * Exercises the payment screen for member cards, member-confirmed payments, scanned codes and
 * cash. Each test checks the result the screen returns and the rows it writes to acc_paylist and
 * acc_noendpay. Before each test a local server is started, the app is loaded, and
 * PrintData.mService is cleared so nothing from an earlier test is left there. The screens are
 * opened with openPay for a type, name and amount, and helpers read single values from the
 * database.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayForActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        loadApp();
        PrintData.mService = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** First column of the first row, and the row count. */
    private static String[] first(String sql, String... args) {
        DbService db = new DbService(app());
        Cursor c = db.query(sql, args);
        // moveToFirst is false on an empty result, so the first cell is then null and the count
        // reads "0".
        String[] r = {c.moveToFirst() ? c.getString(0) : null, "" + c.getCount()};
        c.close();
        db.close();
        return r;
    }

    /**
     * Idling the main looper after the click runs anything the click posted before the test looks
     * for the next dialog.
     */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vipCardPaysAtOnceAndShortBalanceIsRefused() throws Exception {
        payForActivity a = openPay("VIP", "会员卡支付", 50);
        type(a, R.id.allpospayid, "V1003");
        click(a, R.id.allpospayok);
        // V1003 is refused for a short balance and the screen stays open, so the same screen then
        // pays with V1001.
        assertTrue(message(waitForDialog(null)).contains("会员卡余额不足"));
        pay(a, "V1001");
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("V1001", result.getStringExtra("vipNo"));
        // Exactly one row exists, so the refused attempt wrote nothing.
        assertEquals("1", first("select count(*) from acc_paylist")[0]);
        assertEquals("50", first("select n_amount from acc_paylist where c_sheetno=? and c_paytype='VIP'"
                + " and c_payid='V1001'", result.getStringExtra("sheetNo"))[0]);
    }

    @Test
    public void memberConfirmationIsKeptOfferedAgainAndPaidWhenConfirmed() throws Exception {
        payForActivity a = openPay("VIP", "会员卡支付", 80);
        type(a, R.id.allpospayid, "V1002");
        click(a, R.id.allpospayok);
        assertTrue(message(waitForDialog(null)).contains("请通知会员进行支付确认"));
        // The unpaid pending entry for V1002 holds the trade number that is confirmed on the
        // server later.
        String no = first("select c_outtradeno from acc_noendpay where c_payid='V1002' and n_payed=0")[0];
        click(a, R.id.allpospayback);

        // reopened with another amount: the picked entry's 80 is the one paid
        payForActivity b = openPay("VIP", "会员卡支付", 9.9);
        // Reopening offers the pending payment first; after the negative button, item 0 of the
        // next dialog picks that entry.
        assertTrue(message(latestDialog()).contains("本机还有不确定支付结果的支付"));
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(latestDialog()).clickOnItem(0);
        AlertDialog ask = latestDialog();
        press(ask, DialogInterface.BUTTON_NEGATIVE); // 查询确认结果, not yet confirmed
        AlertDialog again = waitForDialog(ask);
        assertTrue(message(again).contains("会员尚未授权"));

        // Posting to the server's confirm endpoint with the trade number acts as the member's
        // approval.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/api/acc/consume/confirm.json?tenant=T1001&outTradeNo=" + no).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        // Asking again now finishes the screen with result 1, stores one row under the trade
        // number as c_flowno with the entry's 80 rather than 9.9, and marks the pending entry
        // paid.
        press(again, DialogInterface.BUTTON_NEGATIVE);
        waitFor(b::isFinishing);
        assertEquals(1, shadowOf(b).getResultCode());
        assertEquals("1", first("select count(*) from acc_paylist")[0]);
        assertEquals("V1002", first("select c_payid from acc_paylist where c_flowno=?", no)[0]);
        assertEquals("80", first("select n_amount from acc_paylist where c_flowno=?", no)[0]);
        assertEquals(80, shadowOf(b).getResultIntent().getDoubleExtra("payAmount", 0), 0);
        assertEquals("1", first("select n_payed from acc_noendpay where c_outtradeno=?", no)[0]);
    }

    @Test
    public void scanPayKindFollowsTheCodeAndUnknownCodesAreRefused() throws Exception {
        payForActivity a = openPay("WXPAY", "微信支付", 12.5);
        // A code with an unknown prefix is refused. The stored type follows the code, not the type
        // the screen was opened with: the code starting 28 is stored as ALIPAY even though that
        // screen was opened as WXPAY.
        type(a, R.id.allpospayid, "9912345678901234");
        click(a, R.id.allpospayok);
        assertTrue(message(waitForDialog(null)).contains("无效的付款码"));
        pay(a, "134567890123456789");
        Thread.sleep(1100); // trade numbers go by the second

        payForActivity b = openPay("WXPAY", "微信支付", 12.5);
        // Scan starts an activity for a result; returning RESULT_OK with a Barcode extra pays as
        // if the code had been typed.
        click(b, R.id.allpospayscan);
        Intent scan = shadowOf(b).getNextStartedActivityForResult().intent;
        shadowOf(b).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Barcode", "284567890123456789"));
        waitFor(b::isFinishing);
        assertEquals(1, shadowOf(b).getResultCode());
        assertEquals("WXPAY", first("select c_paytype from acc_paylist where c_payid like '13%'")[0]);
        assertEquals("ALIPAY", first("select c_paytype from acc_paylist where c_payid like '28%'")[0]);
        assertEquals("2", first("select count(*) from acc_paylist")[0]);
    }

    @Test
    public void cashIsStoredLocallyAtOnce() {
        // Cash finishes during setup with result 1, without any input.
        payForActivity a = openPay("CASH", "现金", 30);
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        String[] row = first("select c_paytype||'/'||n_amount from acc_paylist where c_sheetno=?",
                shadowOf(a).getResultIntent().getStringExtra("sheetNo"));
        assertEquals("CASH/30", row[0]);
        // row[1] is the row count, so the sheet has exactly one payment row.
        assertEquals("1", row[1]);
    }
}
