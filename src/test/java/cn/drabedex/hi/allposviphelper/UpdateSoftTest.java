package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateSoftTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sameVersionNeedsNoUpdateNewerIsDownloadedAndHandedToTheInstaller() throws Exception {
        AllposSalesHelperApp app = loadApp();
        VipInfoActivity a = Robolectric.buildActivity(VipInfoActivity.class).setup().get();
        new UpdateSoft(app, a, "v1.6").updateGrade();
        AlertDialog same = waitForDialog(null);
        assertTrue(message(same).contains("当前已是最新版本"));

        new UpdateSoft(app, a, app.getVer()).updateGrade();
        AlertDialog offer = waitForDialog(same);
        assertEquals("软件版本更新提示", shadowOf(offer).getTitle().toString());
        assertTrue(message(offer).contains("最新版本:v1.6"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "autoupdate.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("stand-in update package v1.6"));
    }
}
