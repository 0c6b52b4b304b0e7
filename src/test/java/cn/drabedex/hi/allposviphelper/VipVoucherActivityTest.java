/*
 * Checks a voucher write-off in VipVoucherActivity against StandInServer. Q2001 is found unused,
 * and an amount one cent under its least cost of 100.00 is refused. An amount of exactly 100 then
 * uses the voucher and reports a deduction of 20 yuan.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VipVoucherActivityTest {
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void writeOffNeedsTheLeastCostThenUsesTheVoucher() throws Exception {
        server = startServer();
        loadApp();
        PrintData.mService = null;
        VipVoucherActivity activity = Robolectric.buildActivity(VipVoucherActivity.class).setup().get();
        type(activity, R.id.allpospayid, "Q2001");
        click(activity, R.id.allpospayok);
        waitFor(() -> text(activity, R.id.vipinfolist).contains("卡券状态:未使用"));

        // 99.99 is one cent under the 100.00 least cost, the closest amount that must still be
        // refused.
        type(activity, R.id.allpospayamount, "99.99");
        click(activity, R.id.allposvippayed);
        AlertDialog refused = waitForDialog(null);
        assertTrue(message(refused), message(refused).contains("未达到卡券起用金额100.00元"));

        // Exactly the least cost is accepted, since only amounts below it are refused.
        type(activity, R.id.allpospayamount, "100");
        click(activity, R.id.allposvippayed);
        waitFor(() -> text(activity, R.id.vipinfolist).contains("卡券状态:已使用"));
        waitForMessage("实际抵用金额为:20元");
    }
}
