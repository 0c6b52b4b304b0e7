/*
 * Walks VipIntegralActivity through a points deduction, then a deduction that is refused for going
 * below zero, against StandInServer. It then checks that a card scanned afterwards only shows the
 * member again, with no trade line.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VipIntegralActivityTest {
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deductionShowsBeforeAndAfterAndGoingBelowZeroIsRefused() throws Exception {
        server = startServer();
        loadApp();
        PrintData.mService = null;
        VipIntegralActivity activity = Robolectric.buildActivity(VipIntegralActivity.class).setup().get();
        type(activity, R.id.allpospayid, "V1001");
        click(activity, R.id.allpospayok);
        waitFor(() -> text(activity, R.id.vipinfolist).contains("积分:1200"));

        // From 1200, -200 leaves 1000, the before and after pair the dialog must show.
        type(activity, R.id.allpospayamount, "-200");
        click(activity, R.id.allposvipintegral);
        AlertDialog done = waitForDialog(null);
        assertTrue(message(done), message(done).contains("冲减前积分:1200\n冲减后积分:1000"));
        waitFor(() -> text(activity, R.id.vipinfolist).contains("累计积分:1000"));
        assertTrue(text(activity, R.id.vipinfolist).contains("本次积分:-200"));

        // -1001 would take 1000 to -1, so it is refused and the message shows the current 1000.
        type(activity, R.id.allpospayamount, "-1001");
        click(activity, R.id.allposvipintegral);
        AlertDialog refused = waitForDialog(done);
        assertTrue(message(refused), message(refused).contains("会员积分不足,当前积分1000"));

        // a scanned card afterwards is a plain lookup
        type(activity, R.id.vipinfolist, "");
        // The info view was emptied just before, so the wait matches only text from this lookup,
        // and 积分:1000 shows the earlier deduction kept.
        scan(activity, "V1001");
        waitFor(() -> text(activity, R.id.vipinfolist).contains("积分:1000"));
        assertFalse(text(activity, R.id.vipinfolist).contains("本次积分"));
    }
}
