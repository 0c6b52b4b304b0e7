/*
 * Tests the screen that undoes a quick payment: it finds a sheet by its number or from its list,
 * shows the sheet and sends one undo. Payments are made first through payForActivity, and the
 * local sheet numbers it returns are then typed or picked on the undo screen. The member balance
 * is read straight from the server's JSON endpoint to see the money come back. A repeated undo
 * must be refused, and each accepted one leaves a single negative acc_paylist row.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UnFastpayActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        loadApp();
        // Cleared after the app loads so a static print service from an earlier test is not
        // reused.
        PrintData.mService = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Pays through the payment screen and returns the local sheet number. */
    private static String pay(String type, String code, double amount) throws Exception {
        // The pay type doubles as its display name.
        return TestSupport.pay(openPay(type, type, amount), code);
    }

    private double balance(String code) throws Exception {
        // Reads the member from the server without going through the app; the \A delimiter makes
        // Scanner return the whole body as one token, and the balance sits under biz.
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort()
                + "/api/vip/get.json?tenant=T1001&code=" + code).openStream()) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new JSONObject(body).getJSONObject("biz").getDouble("balance");
        }
    }

    /** Presses undo twice: the first is accepted, the second refused. */
    private static void undoTwice(UnFastpayActivity u, String refusal) throws Exception {
        click(u, R.id.allposvipundo);
        waitForMessage("撤消交易成功");
        // The same button is pressed again and must end with the refusal text, not a second
        // success.
        click(u, R.id.allposvipundo);
        waitForMessage(refusal);
    }

    @Test
    public void aNumberWithNoLocalRowsLeavesNothingToUndo() throws Exception {
        // A cash payment needs no code, so an empty one is typed.
        String cashSheet = pay("CASH", "", 30);
        UnFastpayActivity u = Robolectric.buildActivity(UnFastpayActivity.class).setup().get();
        type(u, R.id.edt_allposdopayid, cashSheet);
        click(u, R.id.allpossearch);
        assertTrue(text(u, R.id.vipinfolist).contains("单号:" + cashSheet));
        type(u, R.id.edt_allposdopayid, "S-NONE");
        click(u, R.id.allpossearch);
        // An unknown number clears what the earlier search showed, so undo has no sheet and asks
        // for a valid number.
        assertEquals("", text(u, R.id.vipinfolist));
        click(u, R.id.allposvipundo);
        assertTrue(message(latestDialog()).contains("请先输入或选择有效的业务单号"));
        DbService db = new DbService(app());
        Cursor c = db.query("select * from acc_paylist where c_remark='撤消交易'", null);
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void vipAndScanPaymentsAreUndoneOnce() throws Exception {
        String vipSheet = pay("VIP", "V1001", 50);
        Thread.sleep(1100); // trade numbers go by the second; the undo finds the payment by its number
        String scanSheet = pay("WXPAY", "134567890123456789", 20);
        // Only the VIP payment draws on the card: 500 − 50 = 450; the scan payment leaves the
        // balance alone.
        assertEquals(450, balance("V1001"), 0.001);
        UnFastpayActivity u = Robolectric.buildActivity(UnFastpayActivity.class).setup().get();

        type(u, R.id.edt_allposdopayid, vipSheet);
        click(u, R.id.allpossearch);
        assertTrue(text(u, R.id.vipinfolist).contains("会员卡号:V1001"));
        undoTwice(u, "该消费已撤销,不能重复撤销");
        // The accepted undo returns the 50, 450 + 50 = 500, and the refused repeat adds nothing.
        assertEquals(500, balance("V1001"), 0.001);

        click(u, R.id.btn_getdosheetlist);
        AlertDialog list = latestDialog();
        CharSequence[] items = shadowOf(list).getItems();
        int row = 0;
        // The test does not rely on the list order; it searches for the row that shows the scan
        // sheet's number.
        while (!items[row].toString().contains(scanSheet)) {
            row++;
        }
        shadowOf(list).clickOnItem(row);
        assertTrue(text(u, R.id.vipinfolist).contains("支付方式:微信支付"));
        undoTwice(u, "该交易已退款,不能重复退款");

        DbService db = new DbService(app());
        Cursor c = db.query("select c_flowno from acc_paylist where n_amount<0 and c_remark='撤消交易'", null);
        // One negative row for each payment undone; the refused repeats add none.
        assertEquals(2, c.getCount());
        c.close();
        db.close();
    }
}
