/*
 * Checks the cashier title, the reports screen and the payment summary, all built from two
 * payments made in setUp through the payment screen itself. Cash 30 and OTHER 12.5 give two sheets
 * totalling 42.50 with an average of 21.25. The summary is then queried for a start after the end,
 * which is refused, and for a range before today, which is empty.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The cashier screen, today's totals with the report menu, and the payment summary by date. */
@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest {

    @Before
    public void setUp() {
        // The user and shop are set on the app object before paying; the cashier title is expected
        // to show this user name.
        AllposSalesHelperApp app = app();
        app.setUserId("E001");
        app.setUserName("王店长");
        app.setCurShopId("S01");
        // two payments that need no payment code, stored by the payment screen itself
        pay("CASH", 30);
        pay("OTHER", 12.5);
    }

    /**
     * The type doubles as the display name; neither type needs a code, so the screen must finish
     * during setup.
     */
    private static void pay(String type, double amount) {
        assertTrue(openPay(type, type, amount).isFinishing());
    }

    @Test
    public void cashierScreenShowsTheUser() {
        PosSalesActivity activity = Robolectric.buildActivity(PosSalesActivity.class).setup().get();
        assertEquals("收银 - [王店长]", activity.getTitle().toString());
    }

    @Test
    public void todaysTotalsAndTheReportMenu() {
        ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        assertEquals("2", text(activity, R.id.report_sheetcount));
        // 42.50 over 2 sheets gives 21.25, shown with two decimals.
        assertEquals("42.50", text(activity, R.id.report_sheetamount));
        assertEquals("21.25", text(activity, R.id.sheet_avgprice));
        GridView grid = (GridView) activity.findViewById(R.id.report_nav);
        // Grid cells 0 and 1 must open the detail report and the payment report, in that order.
        Class<?>[] screens = {PosDetailReportActivity.class, PosPayReportActivity.class};
        for (int i = 0; i < screens.length; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            grid.performItemClick(cell, i, i);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void paymentSummaryByDateRange() {
        PosPayReportActivity activity = Robolectric.buildActivity(PosPayReportActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.posreport_details);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("42.50", text(activity, R.id.sumForAmount));

        // a start after the end is refused
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(activity, R.id.btn_fromdt, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        // btn_clicked(null) runs the query for the dates chosen so far, and here a start of
        // tomorrow lies after an end of today.
        activity.btn_clicked(null);
        assertTrue(message(latestDialog()).contains("开始时间不能大于结束时间"));

        // a range that ends before today holds none of today's payments
        pickDate(activity, R.id.btn_todt, 2020, 0, 1);
        pickDate(activity, R.id.btn_fromdt, 2019, 11, 1);
        assertEquals("2019-12-01", text(activity, R.id.btn_fromdt));
        activity.btn_clicked(null);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("0.00", text(activity, R.id.sumForAmount));
    }

    /**
     * Clicks the date button, sets the newest dialog's date, confirms it and idles the main looper
     * so the listener has updated the button before returning.
     */
    private static void pickDate(PosPayReportActivity activity, int button, int year, int month, int day) {
        click(activity, button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
