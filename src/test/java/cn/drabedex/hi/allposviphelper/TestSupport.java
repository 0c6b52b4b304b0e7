package cn.drabedex.hi.allposviphelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, saved settings, waiting for replies, dialogs. */
final class TestSupport {
    static final String TENANT_ID = "T1001";
    static final String TENANT_KEY = "standin-key-7f3a";

    private TestSupport() {
    }

    static AllposSalesHelperApp app() {
        return (AllposSalesHelperApp) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Starts the stand-in on a free port, points the vendor's fixed hosts at it through the JVM's
     * proxy settings and saves the tenant (url = the stand-in) and shop as the settings screen
     * would.
     */
    static StandInServer startServer() throws Exception {
        StandInServer server = StandInServer.start(0, "stubs/data.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        prefs().edit()
                .putString(AllposContents.TENANT, "{\"id\":\"" + TENANT_ID + "\",\"url\":\"http://127.0.0.1:"
                        + server.getPort() + "\",\"key\":\"" + TENANT_KEY + "\",\"payCode\":\"PAY2001\"}")
                .putString(AllposContents.SHOP, "S01")
                .putString(AllposContents.SHOPNAME, "中山路店")
                .commit();
        return server;
    }

    /** Loads the saved tenant and shop into the app and signs the employee in, as the start does. */
    static AllposSalesHelperApp loadApp() {
        AllposSalesHelperApp app = app();
        app.setTenantInfo(prefs().getString(AllposContents.TENANT, ""));
        app.updateTenantInfo();
        app.setCurShopId(prefs().getString(AllposContents.SHOP, ""));
        app.setCurShopName(prefs().getString(AllposContents.SHOPNAME, ""));
        app.setUserId("E001");
        app.setUserName("王店长");
        return app;
    }

    /** Runs the main looper until the condition holds; the replies come back from OkHttp's threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting");
    }

    /** Waits until a dialog other than the wait tip shows, and returns it. */
    static AlertDialog waitForDialog(final AlertDialog before) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                if (d != null && d != before && d.isShowing() && d.findViewById(R.id.tipsInfo) == null) {
                    found[0] = d;
                    return true;
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for a shown message containing text (the wait tip of a follow-up call may sit on top). */
    static void waitForMessage(String text) throws Exception {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d instanceof AlertDialog && message((AlertDialog) d).contains(text)));
    }

    /** Opens the payment screen as the launcher's 收款 does. */
    static payForActivity openPay(String type, String name, double amount) {
        Intent intent = new Intent(app(), payForActivity.class)
                .putExtra("payType", type).putExtra("payName", name).putExtra("payAmount", amount);
        return Robolectric.buildActivity(payForActivity.class, intent).setup().get();
    }

    /** Pays on an open payment screen with this code and returns the local sheet number. */
    static String pay(payForActivity a, String code) throws Exception {
        type(a, R.id.allpospayid, code);
        click(a, R.id.allpospayok);
        waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("sheetNo");
    }

    /** Adds what a printer's socket got since the last call to printed, and returns all of it. */
    static byte[] drain(InputStream sink, ByteArrayOutputStream printed) throws IOException {
        while (sink.available() > 0) {
            printed.write(sink.read());
        }
        return printed.toByteArray();
    }

    /** Where part starts in data, or -1. */
    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the scan button and hands back this code as the scanner does. */
    static void scan(Activity activity, String code) {
        click(activity, R.id.allpospayscan);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("Barcode", code));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
