/*
 * Opens a DbService on this screen, has a SheetSaleInfo for the sale sheet type run the query for
 * this device, and binds the rows it reports to the list once. A query error is shown in a message
 * box, but the list is bound either way. The DbService lives as long as the activity and is closed
 * in onDestroy. The options menu's menu_share item just finishes the screen.
 */
package cn.drabedex.hi.allposviphelper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

/**
 * Lists this device's sales sheets from pos_salelist, one row per sheet, sell way and paid flag,
 * newest first.
 */
public class PosDetailReportActivity extends AppCompatActivity {

    AllposSalesHelperApp mApp;
    DbService db = null;
    ListView listview = null;
    SimpleAdapter adapter = null;
    SheetSaleInfo info = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_detail_report);
        setTitle("销售明细查询");
        mApp = (AllposSalesHelperApp) getApplication();
        db = new DbService(this);
        listview = (ListView) findViewById(R.id.posreport_details);
        info = new SheetSaleInfo(mApp, db, AllposContents.SHEETTYPE.SALE.getSheetType());
        // "%" matches every sell way.
        info.searchData(mApp.getDeviceNumber(), "%");
        // Only a non-empty error text opens the box; a null or empty one is passed over.
        if (info.getErrorText() != null && info.getErrorText().length() > 0) {
            mApp.MessageBox(this, "查询失败", info.getErrorText());
        }
        bindListView();
    }

    /**
     * The keys row, sheetNo, sheetType, sheetAmount and sheetDate of searchData's records map to
     * the row, sheet number, sell way, amount and date views.
     */
    void bindListView() {
        // The adapter is made only on the first call. Later calls change nothing, and the list
        // keeps showing the report list the adapter was built with.
        if(adapter == null){
            adapter = new SimpleAdapter(
                    this,
                    info.getReportData(),
                    R.layout.posdetaillayout,
                    new String[]{"row","sheetNo","sheetType","sheetAmount","sheetDate"},
                    new int[]{R.id.row, R.id.sheetno, R.id.sheettype, R.id.sheetamount, R.id.sheetdate});
            listview.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // db is set to null after closing so that close is not tried again. An exception from
        // close is printed and not rethrown.
        if(db != null){
            try{
                db.close();
                db = null;
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
