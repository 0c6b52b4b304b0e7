/*
 * Checks the local database layer directly under Robolectric, with no server running: what
 * DbService's insert, replace and clear report, and how SheetPayInfo and SheetSaleInfo save a
 * sheet, load it back and number its rows. Each sheet test saves rows under a sheet number, reads
 * them back through a second object and edits them there.
 */
package cn.drabedex.hi.allposviphelper;

import static cn.drabedex.hi.allposviphelper.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SheetDataTest {
    private static final String SALE = AllposContents.SHEETTYPE.SALE.getSheetType();

    /**
     * Rows differ only by c_outtradeno, the value that makes a second insert clash.
     */
    private static ContentValues pending(String no) {
        ContentValues v = new ContentValues();
        v.put("c_outtradeno", no);
        v.put("n_amount", "1.00");
        return v;
    }

    private static int count(DbService db, String table) {
        // count(*) returns a single row holding the total.
        Cursor c = db.query("select count(*) from " + table, new String[]{});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void failedInsertOrReplaceIsReportedAsFailure() {
        DbService db = new DbService(app());
        assertTrue(db.InsertInto("acc_noendpay", pending("X1")));
        // A second row with the same c_outtradeno is refused by returning false and setting the
        // error text, not by throwing.
        assertFalse(db.InsertInto("acc_noendpay", pending("X1")));
        assertNotNull(db.getErrorText());
        ContentValues noKey = new ContentValues();
        noKey.put("n_amount", "2.00");
        // A replace without c_outtradeno fails too, and the table still holds X1 alone.
        assertFalse(db.ReplaceInto("acc_noendpay", noKey));
        assertEquals(1, count(db, "acc_noendpay"));
    }

    @Test
    public void clearDbLetsLaterWritesReachTheNewFile() {
        DbService db = new DbService(app());
        assertTrue(db.InsertInto("acc_noendpay", pending("X1")));
        assertEquals(1, count(db, "acc_noendpay"));
        db.clearDB(app());
        assertTrue(db.InsertInto("acc_noendpay", pending("X2")));
        // A fresh DbService sees only X2, so clearDB dropped X1 and the same object now writes to
        // the new file.
        assertEquals(1, count(new DbService(app()), "acc_noendpay"));
    }

    @Test
    public void loadedPayRowRemovedAndSavedIsDeletedByItsIndex() {
        // No server setup ran here, so the shop the pay rows need is set by hand.
        loadApp().setCurShopId("S01");
        DbService db = new DbService(app());
        SheetPayInfo pay = new SheetPayInfo(app(), db, SALE, "P0001");
        pay.add(10, "CASH", "现金", "", 10, "2024-01-01 10:00:00", "F1", "");
        pay.add(5, "CASH", "现金", "", 5, "2024-01-01 10:00:00", "F2", "");
        pay.finished();
        assertTrue(pay.save());
        SheetPayInfo back = new SheetPayInfo(app(), db, SALE, "P0001");
        assertEquals(2, back.retrieve());
        // remove takes a 0-based index, so 0 drops F1; after reloading, rows count from 1 and row
        // 1 is F2.
        back.remove(0);
        assertTrue(back.save());
        assertEquals(1, back.retrieve());
        assertEquals("F2", back.getItemString(1, "c_flowno"));
    }

    @Test
    public void loadedSaleRowsSaveAndEditByRowNumber() {
        loadApp();
        DbService db = new DbService(app());
        SheetSaleInfo sale = new SheetSaleInfo(app(), db, SALE, "S0001");
        sale.add("I1", "可乐", "690001", "", 2, 5, 5, 10);
        sale.add("I2", "面包", "690002", "", 1, 5.5, 5.5, 5.5);
        sale.finished();
        assertTrue(sale.save());
        SheetSaleInfo back = new SheetSaleInfo(app(), db, SALE, "S0001");
        assertEquals(2, back.retrieve());
        // Loaded rows save back unchanged; setItem, getItemString and getDetail all number rows
        // from 1, so row 1 is I1 and row 2 is I2.
        assertTrue(back.save());
        back.setItem(1, "c_itemname", "A");
        back.setItem(2, "c_itemname", "B");
        assertEquals("B", back.getItemString(2, "c_itemname"));
        assertEquals("A", back.getDetail(1).get("c_itemname"));
    }
}
