/*
 * Opens the settings screen against a local server and waits until the tenantName preference shows
 * the tenant name. It then presses senddb in the list's last row and expects the answer to report
 * the database file's byte size and its MD5 as 32 lowercase hex digits. One payment row is
 * inserted first.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensWithTenantNameAndUploadsTheDatabase() throws Exception {
        server = startServer();
        loadApp();
        DbService db = new DbService(app());
        assertTrue(db.execSQL("insert into acc_paylist(c_tenantid,c_shopid,c_sheetno,n_index,c_paytype,c_payname)"
                + " values('T1001','S01','X1',1,'CASH','现金')"));
        db.close();
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        waitFor(() -> "演示商户".equals(String.valueOf(activity.findPreference("tenantName").getSummary())));

        ListView list = activity.getListView();
        AlertDialog before = latestDialog();
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.senddb).performClick();
        AlertDialog answer = waitForDialog(before);

        byte[] file = Files.readAllBytes(new File(app().getDatabasePath("allpos_sales.db").getPath()).toPath());
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with leading
        // zeros, so a digest beginning with a zero byte still gives 32 digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
        assertTrue(message(answer), message(answer).contains("文件大小" + file.length + "字节,MD5 " + md5));
    }
}
