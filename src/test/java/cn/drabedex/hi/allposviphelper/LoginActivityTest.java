/*
 * Drives the login screen under Robolectric against a local HTTP server that is started before
 * each test and stopped after it. The tests cover saved settings loaded into the app object at
 * start, login with a right or wrong password, the menu shown after login, and a cash payment
 * started from that menu. The helpers start a fresh activity, fill in the mobile number and
 * password, press OK, and then wait until the menu panel or an answer dialog shows, because the
 * answer is not there when the click returns. Results are read back from the app object, from
 * prefs() and from the local database.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Local server the app talks to; its port ends up in the app's URL, as the first test checks.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs a new LoginActivity through its whole start-up lifecycle; each call gives a separate
     * instance, so a later call sees only what earlier ones saved.
     */
    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Uses a fixed mobile number with the given password and returns once login has either
     * succeeded or been refused.
     */
    private LoginActivity login(String pwd) throws Exception {
        LoginActivity activity = start();
        type(activity, R.id.login_mobile, "13800138000");
        type(activity, R.id.login_pwd, pwd);
        click(activity, R.id.login_ok);
        waitForDialogOrMenu(activity);
        return activity;
    }

    /**
     * Login counts as answered when the menu panel is visible or a showing dialog has no tipsInfo
     * view, so a dialog holding tipsInfo does not end the wait early.
     */
    private void waitForDialogOrMenu(final LoginActivity activity) throws Exception {
        waitFor(() -> activity.findViewById(R.id.menu_panel).getVisibility() == View.VISIBLE
                || (latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(R.id.tipsInfo) == null));
    }

    /**
     * Asks the grid adapter for each cell view in turn and clicks the first whose ItemText equals
     * name; when no cell matches, the test fails instead of clicking nothing.
     */
    private void clickMenu(LoginActivity activity, String name) {
        GridView grid = (GridView) activity.findViewById(R.id.main_nav);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (name.equals(cellText(cell))) {
                grid.performItemClick(cell, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    private static String cellText(View cell) {
        return ((android.widget.TextView) cell.findViewById(R.id.ItemText)).getText().toString();
    }

    @Test
    public void startLoadsTheSavedSettings() throws Exception {
        // Only the printer, fast-pay and last-user values are written here; the tenant, URL and
        // shop values asserted below are still expected after start.
        prefs().edit().putString(AllposContents.PRINTENAME, "PT-210")
                .putString(AllposContents.PRINTERADDRESS, "00:11:22:33:44:55")
                .putString(AllposContents.FASTPAYMONEY, "12.5")
                .putBoolean(AllposContents.AUTOPRINTWHENFASTPAY, true)
                .putBoolean(AllposContents.AUTOPRINTWHNEPOSSALE, true)
                .putString(AllposContents.LASTUSERMOBILE, "13800138000").commit();
        LoginActivity activity = start();
        AllposSalesHelperApp app = app();
        assertEquals("T1001", app.getTenantId());
        assertEquals("http://127.0.0.1:" + server.getPort(), app.getUrl());
        assertEquals("PAY2001", app.getPayShopId());
        assertEquals("S01", app.getCurShopId());
        assertEquals("中山路店", app.getCurShopName());
        assertEquals("00:11:22:33:44:55", app.getPrinterAddress());
        assertEquals("12.5", app.getFastPayAmount());
        // Both print flags were saved as true, so both getters must report true.
        assertTrue(app.isFastPayPrint() && app.isPosSalesPrint());
        assertEquals("13800138000", text(activity, R.id.login_mobile));
        assertEquals("12.5", text(activity, R.id.allpospayamount));
        // the tenant's name is asked from the server and heads the reports
        waitFor(() -> "演示商户".equals(app.getTenantName()));
        // A reports screen built after the name arrived shows it, so the name is kept in the app
        // object that other screens read.
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        assertEquals("演示商户", text(reports, R.id.report_shopname));
    }

    @Test
    public void loginSetsTheUserAndRemembersIt() throws Exception {
        LoginActivity activity = start();
        type(activity, R.id.login_mobile, "13800138000");
        type(activity, R.id.login_pwd, "123456");
        // With remember ticked before OK, login is expected to store the password as well as the
        // user id and name.
        activity.findViewById(R.id.login_remember).performClick();
        click(activity, R.id.login_ok);
        waitForDialogOrMenu(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_panel).getVisibility());
        assertEquals("E001", app().getUserId_2());
        assertEquals("王店长", app().getUserName());
        assertEquals("E001", prefs().getString(AllposContents.LASTUSERID, ""));
        assertEquals("王店长", prefs().getString(AllposContents.LASTUSERNAME, ""));
        assertEquals("123456", prefs().getString(AllposContents.LASTUSERPWD, ""));
        // the next start fills the fields from what was saved
        LoginActivity again = start();
        assertEquals("123456", text(again, R.id.login_pwd));
    }

    @Test
    public void loginRefusalsAndMissingInput() throws Exception {
        // A wrong password leaves the menu hidden, shows a dialog mentioning the password, and
        // saves no user id.
        LoginActivity activity = login("654321");
        assertEquals(View.GONE, activity.findViewById(R.id.menu_panel).getVisibility());
        assertTrue(message(latestDialog()), message(latestDialog()).contains("密码"));
        assertEquals("", prefs().getString(AllposContents.LASTUSERID, ""));

        // An empty password is refused without any wait, so this check runs before any request is
        // made.
        type(activity, R.id.login_pwd, "");
        click(activity, R.id.login_ok);
        assertTrue(message(latestDialog()).contains("请输入手机号码和密码"));

        // With the tenant preference removed, a fresh start refuses login because the merchant is
        // not yet set up.
        prefs().edit().remove(AllposContents.TENANT).commit();
        LoginActivity noTenant = start();
        type(noTenant, R.id.login_mobile, "13800138000");
        type(noTenant, R.id.login_pwd, "123456");
        click(noTenant, R.id.login_ok);
        assertTrue(message(latestDialog()).contains("尚未设置商户信息"));
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        LoginActivity activity = login("123456");
        ShadowActivity shadow = shadowOf(activity);
        // names and screens are parallel arrays, so entry i must open screens[i]; each assert
        // message is the menu name, so a failure shows which entry is wrong.
        String[] names = {"会员查询", "会员充值", "会员充次", "会员扣次", "冲减积分", "卡券核销", "消费撤销",
                "扣次撤消", "充值撤消", "收银", "报表"};
        Class<?>[] screens = {VipInfoActivity.class, VipRechargeActivity.class, VipRechargeCsActivity.class,
                VipFastpayforcsActivity.class, VipIntegralActivity.class, VipVoucherActivity.class,
                UnFastpayActivity.class, UnPayCsActivity.class, UnRechargeActivity.class, PosSalesActivity.class,
                ReportsActivity.class};
        for (int i = 0; i < names.length; i++) {
            clickMenu(activity, names[i]);
            assertEquals(names[i], screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        // Settings opens PreferenceActivity for a result with request code PARMSET, so its result
        // returns to this screen.
        clickMenu(activity, "参数设置");
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(PreferenceActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(AllposContents.PARMSET, settings.requestCode);

        // The upgrade entry shows an offer dialog that mentions v1.6.
        clickMenu(activity, "软件升级");
        AlertDialog offer = waitForDialog(null);
        assertTrue(message(offer).contains("v1.6"));
    }

    @Test
    public void cashPaymentFromTheMenuComesBackRecorded() throws Exception {
        LoginActivity activity = login("123456");
        // An amount of 0 is refused before any payment choice is offered.
        type(activity, R.id.allpospayamount, "0");
        clickMenu(activity, "收款");
        assertTrue(message(latestDialog()).contains("请输入有效的收款金额"));

        type(activity, R.id.allpospayamount, "35.5");
        clickMenu(activity, "收款");
        // The chooser rows follow PAYMENT's ordinal order, so the CASH ordinal is the row that is
        // clicked.
        shadowOf(latestDialog()).clickOnItem(AllposContents.PAYMENT.CASH.ordinal());
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AllposContents.PAYFOR, pay.requestCode);
        assertEquals("CASH", pay.intent.getStringExtra("payType"));

        // The recorded intent is handed to a real payForActivity; cash needs no code, so the
        // screen finishes during setup with result code 1.
        ActivityController<payForActivity> payController = Robolectric.buildActivity(payForActivity.class, pay.intent).setup();
        payForActivity payScreen = payController.get();
        assertTrue(payScreen.isFinishing());
        ShadowActivity payShadow = shadowOf(payScreen);
        assertEquals(1, payShadow.getResultCode());
        Intent result = payShadow.getResultIntent();
        // Passing that result back must bring up a dialog naming the sheet number and leave
        // exactly one acc_paylist row for it, with type CASH and amount 35.5.
        shadowOf(activity).receiveResult(pay.intent, payShadow.getResultCode(), result);
        String sheetNo = result.getStringExtra("sheetNo");
        assertTrue(message(latestDialog()).contains(sheetNo));

        Cursor cursor = new DbService(app()).query("select c_paytype,n_amount from acc_paylist where c_sheetno=?", new String[]{sheetNo});
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("CASH", cursor.getString(0));
        assertEquals(35.5, cursor.getDouble(1), 0.001);
        cursor.close();
    }
}
