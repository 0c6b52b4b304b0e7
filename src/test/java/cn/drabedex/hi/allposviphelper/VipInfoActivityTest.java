package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VipInfoActivityTest {
    private StandInServer server;
    private VipInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        loadApp();
        activity = Robolectric.buildActivity(VipInfoActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void lookupShowsTheMember() throws Exception {
        type(activity, R.id.allpospayid, "V1001");
        click(activity, R.id.allpospayok);
        waitFor(() -> text(activity, R.id.vipinfolist).contains("张三"));
        assertTrue(text(activity, R.id.vipinfolist).contains("余额:500"));
    }

    @Test
    public void unknownCardShowsTheRefusalAndEmptyFieldAsksForACard() throws Exception {
        click(activity, R.id.allpospayok);
        assertTrue(message(latestDialog()).contains("请先输入会员卡号"));
        AlertDialog before = latestDialog();
        type(activity, R.id.allpospayid, "V9999");
        click(activity, R.id.allpospayok);
        AlertDialog refusal = waitForDialog(before);
        assertTrue(message(refusal), message(refusal).contains("会员卡号不存在"));
    }
}
