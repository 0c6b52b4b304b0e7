/*
 * Runs one recharge through VipRechargeActivity against StandInServer. It picks the first payment
 * way and the first recharge rule from their dialogs, looks up V1001 and recharges 100. It then
 * checks the totals shown and the single row written to acc_paylist.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VipRechargeActivityTest {
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rechargeWithRuleAddsAmountAndPresentAndStoresOnePayRow() throws Exception {
        server = startServer();
        loadApp();
        PrintData.mService = null;
        VipRechargeActivity activity = Robolectric.buildActivity(VipRechargeActivity.class).setup().get();

        click(activity, R.id.btn_paymentway);
        shadowOf(waitForDialog(null)).clickOnItem(0);
        assertEquals("现金", text(activity, R.id.edt_paymentway));
        // Kept so the rule dialog can be told apart from the payment-way dialog.
        AlertDialog ways = latestDialog();
        click(activity, R.id.btn_rechargerule);
        shadowOf(waitForDialog(ways)).clickOnItem(0);
        assertTrue(text(activity, R.id.info_ruletips).startsWith("充值100送20"));

        type(activity, R.id.allpospayid, "V1001");
        click(activity, R.id.allpospayok);
        waitFor(() -> text(activity, R.id.vipinfolist).contains("储值:500"));
        type(activity, R.id.edt_allpospayamount, "100");
        click(activity, R.id.allposvipintegral);
        waitFor(() -> text(activity, R.id.vipinfolist).contains("充值后余额"));

        String info = text(activity, R.id.vipinfolist);
        // 500 before, plus 100 paid, plus the 20 the rule gives, makes 620.
        assertTrue(info, info.contains("本次充值:100.0") && info.contains("充值后余额:620.0"));
        assertTrue(info, info.contains("积分:1300"));
        DbService db = new DbService(app());
        Cursor c = db.query("select n_amount, c_paytype, c_payid from acc_paylist", null);
        // Exactly one payment row, holding the 100 paid under the CASH code of the chosen 现金 way;
        // the 20 from the rule is not stored as a payment.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(100.0, c.getDouble(0), 0.001);
        assertEquals("CASH", c.getString(1));
        assertEquals("V1001", c.getString(2));
        c.close();
        db.close();
    }
}
