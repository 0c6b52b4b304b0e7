/*
 * Drives UpdateSoft's update check against local HTTP servers and checks that an accepted offer
 * ends in an install intent for a package saved in the app's files folder. The first test passes
 * v1.6 as the version and expects the up-to-date message, then checks again with the version the
 * app reports and expects an offer of v1.6. The second swaps in a server that sends chunked bodies
 * and points the http.proxyPort property at it, so the saved file must equal the whole body. Both
 * go through download, which waits for the offer, accepts it and reads back the saved file.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateSoftTest {
    /**
     * A new server for each test; tearDown stops it even when the test fails, so no test reaches
     * another test's server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // FileProvider keeps the first test's files folder; each test has its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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
        // With null, any dialog counts; this dialog is then passed to download so that it waits
        // for a newer one rather than returning this one again.
        AlertDialog same = waitForDialog(null);
        assertTrue(message(same).contains("当前已是最新版本"));

        // This check uses the version the app reports, so an offer of v1.6 is expected this time,
        // and the saved file must begin with the package text for v1.6.
        String apk = download(a, same, "v1.6");
        assertTrue(apk.startsWith("stand-in update package v1.6"));
    }

    @Test
    public void anUpdateSentWithoutItsLengthIsDownloadedWhole() throws Exception {
        StringBuilder body = new StringBuilder();
        // Each line is 28 characters, so the loop stops after 179 lines at 5012 characters (178
        // lines give only 4984), a body well past one small read.
        while (body.length() < 5000) {
            body.append("chunked update package v1.7\n");
        }
        // an update server that sends the package in chunks, with no Content-Length
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // Paths ending in .txt get the version info, whose url names an .apk path; every other
            // path, including that .apk, gets the package body.
            byte[] out = (exchange.getRequestURI().getPath().endsWith(".txt")
                    ? "{\"version\":\"v1.7\",\"url\":\"http://up1.update.example/update/v1.7.apk\"}"
                    : body.toString()).getBytes("UTF-8");
            // A length of 0 makes the JDK server send the body with chunked transfer encoding and
            // no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        chunked.start();
        // The update host in the version info is reached through the proxy setting, so pointing
        // the port here sends both requests to this server.
        System.setProperty("http.proxyPort", "" + chunked.getAddress().getPort());
        try {
            loadApp();
            VipInfoActivity a = Robolectric.buildActivity(VipInfoActivity.class).setup().get();
            assertEquals(body.toString(), download(a, null, "v1.7"));
        } finally {
            // Stopped even when the assertion fails, so the port is freed.
            chunked.stop(0);
        }
    }

    /** Checks for an update, takes the offer and returns what was handed to the installer. */
    private static String download(VipInfoActivity a, AlertDialog before, String version) throws Exception {
        // Uses the version the app reports rather than a fixed one.
        new UpdateSoft(app(), a, app().getVer()).updateGrade();
        AlertDialog offer = waitForDialog(before);
        assertEquals("软件版本更新提示", shadowOf(offer).getTitle().toString());
        assertTrue(message(offer).contains("最新版本:" + version));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install is started once the download finishes, not by the click itself, so the test
        // waits for it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // kept in the app's own files, out of other apps' reach
        File apk = new File(app().getFilesDir(), "autoupdate.apk");
        return new String(Files.readAllBytes(apk.toPath()), "UTF-8");
    }
}
