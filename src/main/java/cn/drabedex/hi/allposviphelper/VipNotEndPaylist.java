/*
 * Tracks payments that have not finished, both in the acc_noendpay table and in an in-memory map
 * keyed by the outside trade number. Load rebuilds the map from unpaid rows (n_payed=0). add
 * inserts a row and caches it. payOk and payErr drop the entry and set n_payed to 1 or 9, which
 * keeps the row out of later loads. Each method opens and closes its own DbService.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

public class VipNotEndPaylist {
    AllposSalesHelperApp mApp;
    Context context;

    /**
     * Key is c_outtradeno; each value maps payid, amount (text formatted by toAmount) and url.
     */
    HashMap<String, HashMap<String, String>> details = new HashMap<String, HashMap<String, String>>();

    public VipNotEndPaylist (AllposSalesHelperApp app, Context context) {
        this.context = context;
        this.mApp = app;
    }

    /**
     * Returns the live map itself, so a caller's changes affect this cache.
     */
    public HashMap<String, HashMap<String, String>> getDetails () {
        return details;
    }

    /**
     * Clears the cache before querying so rows finished elsewhere disappear. On an exception, the
     * count reflects only the rows read before it.
     */
    public int Load () {
        details.clear();
        DbService db = new DbService(context);
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "select c_outtradeno,c_payid,n_amount,c_url,d_create " +
                    "from acc_noendpay where n_payed=0", new String[] {
            });
            // The count check covers an empty result; moveToFirst followed by do/while then visits
            // each row once.
            if (cursor.getCount() > 0) {
                HashMap<String, String> detail;
                cursor.moveToFirst();
                do {
                    detail = new HashMap<String, String>();
                    detail.put("payid", cursor.getString(1));
                    detail.put("amount", mApp.toAmount(cursor.getDouble(2)));
                    detail.put("url", cursor.getString(3));
                    // If two rows share a trade number, the later row replaces the earlier one.
                    details.put(cursor.getString(0), detail);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        db.close();
        return details.size();
    }

    public int add (String orderNo, String payId, double amount, String url) {
        DbService db = new DbService(context);
        // The amount is stored as the text from toAmount, and the user id and name fill the
        // creator columns.
        db.execSQL("insert into acc_noendpay(c_outtradeno,c_payid,n_amount,c_url,c_create,c_creator) values(?,?,?,?,?,?)",
                new String[]{orderNo, payId, mApp.toAmount(amount), url, mApp.getUserId_2(), mApp.getUserName()});
        db.close();

        HashMap<String, String> detail = new HashMap<String, String>();
        detail.put("payid", payId);
        detail.put("amount", mApp.toAmount(amount));
        detail.put("url", url);
        // An existing entry with the same orderNo is replaced; the returned size counts distinct
        // trade numbers.
        details.put(orderNo, detail);

        return details.size();
    }

    public void payOk (String orderNo) {
        HashMap<String, String> detail = details.get(orderNo);
        if (detail != null) details.remove(orderNo);
        DbService db = new DbService(context);
        // The row is updated even when the order was not in the cache.
        db.execSQL("update acc_noendpay set n_payed=1 where c_outtradeno=?", new String[]{orderNo});
        db.close();

    }

    public void payErr (String orderNo) {
        HashMap<String, String> detail = details.get(orderNo);
        if (detail != null) details.remove(orderNo);
        DbService db = new DbService(context);
        // Status 9 records a failed payment, distinct from 1 for paid; both keep the row out of
        // Load.
        db.execSQL("update acc_noendpay set n_payed=9 where c_outtradeno=?", new String[]{orderNo});
        db.close();
    }
}
