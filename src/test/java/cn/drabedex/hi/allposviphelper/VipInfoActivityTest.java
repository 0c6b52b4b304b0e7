/*
 * Exercises VipInfoActivity's member lookup against StandInServer. A known card shows the member's
 * name and balance, and an empty field and an unknown card each bring up a dialog with the
 * matching message. A connection that breaks or never answers must end in a 查询失败 dialog. For that
 * case the tenant setting is pointed at a bare ServerSocket driven by a helper thread, which reads
 * each request up to the blank line and then either sends a cut-off reply or stays silent.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
        // Kept so the refusal for V9999 can be told apart from this earlier dialog.
        AlertDialog before = latestDialog();
        type(activity, R.id.allpospayid, "V9999");
        click(activity, R.id.allpospayok);
        AlertDialog refusal = waitForDialog(before);
        assertTrue(message(refusal), message(refusal).contains("会员卡号不存在"));
    }

    @Test
    public void aDroppedOrSilentConnectionEndsInAShownFailure() throws Exception {
        // Bound to loopback with a backlog of 2; the port is picked by the system and written into
        // the tenant url below.
        try (ServerSocket peer = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            app().setTenantInfo("{\"id\":\"T1001\",\"url\":\"http://127.0.0.1:" + peer.getLocalPort()
                    + "\",\"key\":\"" + TENANT_KEY + "\",\"payCode\":\"PAY2001\"}");
            // Applies the new tenant setting, so the next lookups go to this socket instead of the
            // server from setUp.
            app().updateTenantInfo();
            Thread member = new Thread(() -> {
                try (Socket dropped = peer.accept()) {
                    // the first reply breaks off inside its body, the second never comes
                    readRequest(dropped);
                    // Content-Length promises 100 bytes but only the 7 bytes of {"msg": follow
                    // before the socket closes, so the client gets a body cut short.
                    dropped.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"msg\":")
                            .getBytes("UTF-8"));
                } catch (Exception ended) {
                    return;
                }
                try (Socket silent = peer.accept()) {
                    readRequest(silent);
                    // Sleeps 30 s without answering, so only the client's own limit can end the
                    // wait; interrupt at the end of the test wakes the thread.
                    Thread.sleep(30000);
                } catch (Exception ended) {
                    // the test is over
                }
            });
            member.start();
            type(activity, R.id.allpospayid, "V1001");
            click(activity, R.id.allpospayok);
            AlertDialog dropped = waitForDialog(null);
            assertEquals("查询失败", shadowOf(dropped).getTitle().toString());

            type(activity, R.id.allpospayid, "V1001");
            click(activity, R.id.allpospayok);
            AlertDialog[] silent = new AlertDialog[1];
            // Waits up to 20 s for a dialog that is neither the first failure nor one holding a
            // tipsInfo view; the one-element array lets the lambda hand that dialog out.
            waitFor(() -> (silent[0] = latestDialog()) != dropped && silent[0].findViewById(R.id.tipsInfo) == null, 20000);
            assertEquals("查询失败", shadowOf(silent[0]).getTitle().toString());
            member.interrupt();
        }
    }

    /**
     * Reads one request's header and leaves any body unread: the last four bytes read are kept in
     * an int, so after \r\n\r\n it holds 0x0d0a0d0a and the method returns. It also returns at end
     * of stream.
     */
    private static void readRequest(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        int last = 0;
        for (int c = in.read(); c >= 0; c = in.read()) {
            last = (last << 8) | c;
            if (last == 0x0d0a0d0a) {
                return;
            }
        }
    }
}
