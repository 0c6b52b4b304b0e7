package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

        type(activity, R.id.allpospayamount, "99.99");
        click(activity, R.id.allposvippayed);
        AlertDialog refused = waitForDialog(null);
        assertTrue(message(refused), message(refused).contains("未达到卡券起用金额100.00元"));

        type(activity, R.id.allpospayamount, "100");
        click(activity, R.id.allposvippayed);
        waitFor(() -> text(activity, R.id.vipinfolist).contains("卡券状态:已使用"));
        assertTrue(lastMessage(), lastMessage().contains("实际抵用金额为:20元"));
    }

    /** The write-off's answer is shown before the refreshing lookup's wait tip, so look past the tip. */
    private static String lastMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(R.id.tipsInfo) == null) {
                return message((AlertDialog) shown.get(i));
            }
        }
        return "";
    }
}
