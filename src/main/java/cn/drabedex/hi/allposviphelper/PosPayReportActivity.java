/*
 * Reports payment totals per payment method over a date range picked with two date buttons.
 * onCreate sets both buttons to today, binds the list adapter to reportData and runs doSearch
 * right away. doSearch reads the button texts, sums n_amount in acc_paylist grouped by c_payname,
 * refills reportData in place, shows the grand total and asks the adapter to redraw. btnSelectDate
 * records the tapped button in btnCurrent and opens a date picker, whose listener writes the
 * chosen day back to that button. bindListView has to run before doSearch, because doSearch calls
 * notifyDataSetChanged on the adapter it creates.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PosPayReportActivity extends AppCompatActivity implements  AdapterView.OnItemClickListener {

    AllposSalesHelperApp mApp;
    DbService db = null;
    ListView listview = null;
    SimpleAdapter adapter = null;
    RadioGroup searchType = null;
    /**
     * The adapter keeps a reference to this exact list, so doSearch clears and refills it rather
     * than assigning a new list, which the adapter would never see.
     */
    ArrayList<HashMap<String, String>> reportData = new ArrayList<HashMap<String, String>>();
    /**
     * Set by btnSelectDate and read by onDateSetListener to know which button receives the picked
     * date; null until a date button is tapped.
     */
    Button btnCurrent = null;
    TextView txSummary = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_pay_report);
        setTitle("收银汇总查询");
        mApp = (AllposSalesHelperApp) getApplication();
        db = new DbService(this);
        String today =  mApp.getSysDate("yyyy-MM-dd");
        listview = (ListView) findViewById(R.id.posreport_details);
        searchType = (RadioGroup) findViewById(R.id.posreport_type);
        txSummary = (TextView) findViewById(R.id.sumForAmount);
        btnFromDate = (Button) findViewById(R.id.btn_fromdt);
        btnToDate = (Button) findViewById(R.id.btn_todt);
        btnFromDate.setText(today);
        btnToDate.setText(today);
        // Binding comes first because doSearch ends with adapter.notifyDataSetChanged().
        bindListView();
        doSearch();
    }

    public void doSearch(){
        double summary = 0.00;
        mApp.getSysDate("yyyy-MM-dd");
        // The switch has only a default branch, so every radio choice, including none checked
        // (-1), runs the same date-range query.
        switch(searchType.getCheckedRadioButtonId()){
            default:
                String fromDate = btnFromDate.getText().toString();
                String toDate = btnToDate.getText().toString();
                // The dates are compared as strings, which matches date order only because both
                // are zero-padded yyyy-MM-dd; an unpadded month "9" would sort after "10".
                if(fromDate.compareTo(toDate) > 0){
                    mApp.MessageBox(this,"提示","查询的开始时间不能大于结束时间,请重新设置!");
                }else{
                    HashMap<String,String> rowDetail;
                    reportData.clear();
                    Cursor cursor;int row = 0;

                    String sql = "select c_payname,sum(n_amount) from acc_paylist where d_create>=? and d_create<=? " +
                            "group by c_payname";
                    // The time suffixes stretch the range from the first second of fromDate to the
                    // last second of toDate, so a search with equal dates still covers that whole
                    // day.
                    String[] parms = {
                            fromDate + " 00:00:00",
                            toDate + " 23:59:59",
                    };
                    cursor = db.query(sql,parms);
                    if(cursor != null){
                        // The do-while reads the current row before advancing, so the cursor must
                        // sit on the first row; the getCount check skips the loop for an empty
                        // result.
                        cursor.moveToFirst();
                        if(cursor.getCount() > 0){
                            do{
                                row++;
                                rowDetail = new HashMap<String, String>();
                                // rowId is a 1-based display counter (1, 2, 3…), not a database
                                // key.
                                rowDetail.put("rowId",""+ row);
                                rowDetail.put("payMent",cursor.getString(0));
                                rowDetail.put("sheetAmount",mApp.toAmount(cursor.getDouble(1)));
                                // The raw double is summed while the row shows the
                                // toAmount-formatted string, so rounding in the display does not
                                // affect the total.
                                summary += cursor.getDouble(1);
                                reportData.add(rowDetail);
                            }while(cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    // Set even when the cursor is null or empty, so an empty range shows the
                    // starting value of summary, 0.00, instead of the previous total.
                    txSummary.setText(mApp.toString(summary));
                    adapter.notifyDataSetChanged();
                }

                break;
        }
    }

    /**
     * The picker's monthOfYear is 0-based, so 1 is added. Month and day are zero-padded so the
     * text keeps the yyyy-MM-dd form that doSearch compares as strings: monthOfYear 2 and day 5
     * give "-03-05".
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            String datetime;
            // The four branches cover each padding case: month below 10 or not, crossed with day
            // below 10 or not.
            if(mMonth + 1< 10)
            {
                if(mDay < 10){
                    datetime = new StringBuffer().append(mYear).append("-").append("0").append(mMonth + 1).append("-").append("0").append(mDay).toString();
                }else{
                    datetime = new StringBuffer().append(mYear).append("-").append("0").append(mMonth + 1).append("-").append(mDay).toString();
                }

            }else
            {
                if(mDay < 10){
                    datetime = new StringBuffer().append(mYear).append("-") .append(mMonth + 1).append("-").append("0").append(mDay).toString();
                }else{
                    datetime = new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay).toString();
                }

            }

            if(btnCurrent != null){
                btnCurrent.setText(datetime);
            }
        }

    };

    public void btnSelectDate(View v){
        // The view id decides which button is edited; any other id returns before the picker opens
        // and leaves btnCurrent unchanged.
        switch (v.getId()){
            case R.id.btn_fromdt:
                btnCurrent = btnFromDate;
                break;
            case R.id.btn_todt:
                btnCurrent = btnToDate;
                break;
            default:
                return;
        }
        String date = btnCurrent.getText().toString();
        // The picker opens on the date currently shown on the chosen button; these fields are
        // shared with the listener, which overwrites them with the chosen date.
        mYear = mApp.getYearFromDate(date);
        mMonth = mApp.getMonthFromDate(date);
        mDay = mApp.getDayFromDate(date);
        mApp.showMessage(this,date);
        new DatePickerDialog(this, onDateSetListener, mYear, mMonth, mDay).show();
    }

    /**
     * Assigned in onCreate; mYear, mMonth and mDay hold the last date read from a button or set by
     * the picker.
     */
    Button btnFromDate,btnToDate;
    int mYear;
    int mMonth;
    int mDay;



    void bindListView() {
        // Builds the adapter only once, so calling this again leaves the existing binding alone.
        if(adapter == null){
            try{
                // The keys map by position to view ids: rowId to row, payMent to spname, and
                // sheetAmount to spprice.
                adapter = new SimpleAdapter(
                        this,
                        reportData,
                        R.layout.posreportpaylayout,
                        new String[]{"rowId","payMent","sheetAmount"},
                        new int[]{R.id.row, R.id.spname, R.id.spprice});
                listview.setAdapter(adapter);
                listview.setOnItemClickListener(this);
            }catch(Exception ex){
            }
        }
    }

    public void btn_clicked(View v){
        // Re-runs the query with whatever dates the buttons currently show.
        doSearch();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Choosing menu_share closes the report and reports the item as handled.
        if (item.getItemId() == R.id.menu_share) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DbService opened in onCreate and clears the field so it is not closed twice;
        // a failure is only printed.
        if(db != null){
            try{
                db.close();
                db = null;
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
