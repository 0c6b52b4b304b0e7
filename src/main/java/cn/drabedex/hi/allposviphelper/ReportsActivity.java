/*
 * Shows today's takings for the current tenant and a grid of report screens to open. onCreate
 * fills the grid from parallel name and icon arrays, then loadReports reads one aggregate row of
 * today's payments from the local database into four text views. Tapping a grid cell opens the
 * report whose label matches the cell's text.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportsActivity extends AppCompatActivity {
	private GridView myGridView=null;
	/**
	 * The loop in onCreate takes its length from this array and pairs each name with the icon at
	 * the same index.
	 */
	private String[] itemName=new String[2];
	private int[] imageIndex=new int[5];

	private TextView tvShopName=null;
	private TextView tvSheetCount=null;
	/**
	 * loadReports puts the same day total into this view and the next one.
	 */
	private TextView tvSheetAmount=null;
	private TextView tvSheetLastAmount=null;
	private TextView tvSheetAvgPrice=null; //单均金额


	private AllposSalesHelperApp mApp=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports);
		mApp =(AllposSalesHelperApp) getApplication();
		setTitle("报表");

		itemName[0]="销售明细查询";
		itemName[1]="收银汇总查询";
		imageIndex[0]= R.drawable.ic_monetization_on_black_24dp;
		imageIndex[1]= R.drawable.ic_assessment_black_24dp;
		imageIndex[2]= R.drawable.ic_apps_black_24dp;
		imageIndex[3]= R.drawable.ic_folder_shared_black_24dp;
		imageIndex[4]= R.drawable.ic_group_black_24dp;

		// Must run before loadReports, which writes to these text views.
		initViews();
		myGridView=(GridView)findViewById(R.id.report_nav);
		List<HashMap<String,Object> > data=new ArrayList<HashMap<String, Object>>();
		for (int i=0; i<itemName.length; i++) {
			HashMap<String,Object> map=new HashMap<String, Object>();
			map.put("ItemImage",imageIndex[i]);
			map.put("ItemText",itemName[i]);
			data.add(map);
		}
		// The two key and id arrays pair up by position, binding the image to ItemImage and the
		// label to ItemText in R.layout.item.
		SimpleAdapter simpleAdapter=new SimpleAdapter(this, data, R.layout.item, new String[]{"ItemImage","ItemText"},new int[]{R.id.ItemImage,R.id.ItemText});
		myGridView.setAdapter(simpleAdapter);
		myGridView.setOnItemClickListener(new NavViewItemOnClick());
		loadReports();
	}

	private void initViews(){
		tvShopName=(TextView)findViewById(R.id.report_shopname);
		tvSheetCount=(TextView)findViewById(R.id.report_sheetcount);
		tvSheetAmount=(TextView)findViewById(R.id.report_sheetamount);
		tvSheetLastAmount=(TextView)findViewById(R.id.sheet_getmoney);
		tvSheetAvgPrice=(TextView)findViewById(R.id.sheet_avgprice);
	}

	private void loadReports(){
		Cursor cur=null;
		tvShopName.setText(mApp.getTenantName());
		DbService dbSvr=new DbService(ReportsActivity.this);
		String today=mApp.getSysDate("yyyy-MM-dd");
		try{
			// d_create is compared as text, so only rows stored as yyyy-MM-dd HH:mm:ss match; for
			// example, payments of 10 and 30 show count 2, total 40 and average 20.
			cur=dbSvr.query("select count(c_sheetno),sum(n_amount),avg(n_amount) from acc_paylist where d_create>=? and d_create<=?",
					new String[]{today+" 00:00:00",today+" 23:59:59"});
			if(cur!=null){
				// An aggregate query without GROUP BY always returns one row, even when no
				// payments match.
				cur.moveToFirst();
				tvSheetCount.setText(""+cur.getInt(0));
				tvSheetAmount.setText(mApp.toString(cur.getDouble(1)));
				tvSheetLastAmount.setText(mApp.toString(cur.getDouble(1)));
				tvSheetAvgPrice.setText(mApp.toString(cur.getDouble(2)));
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally {
			if(cur!=null)cur.close();
		}
	}


	/**
	 * Chooses the screen by the label text, so renaming an entry in itemName needs the same change
	 * here; "销售日报1" opens nothing and any other label only shows a toast.
	 */
	public class NavViewItemOnClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			TextView textview = (TextView) view.findViewById(R.id.ItemText);
			String toFunction = textview.getText().toString();
			Intent toFun=null;
			if (toFunction.equals("销售日报1")) {
			} else if (toFunction.equals("收银汇总查询")) {
				toFun = new Intent(ReportsActivity.this, PosPayReportActivity.class);
			} else if (toFunction.equals("销售明细查询")) {
				toFun = new Intent(ReportsActivity.this, PosDetailReportActivity.class);
			} else {
				Toast.makeText(getApplicationContext(), "" + textview.getText(), Toast.LENGTH_SHORT).show();
				return;
			}
			if(toFun!=null)ReportsActivity.this.startActivity(toFun);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the login menu resource for this screen.
		getMenuInflater().inflate(R.menu.login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent shareIntent = new Intent(Intent.ACTION_VIEW);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// Selecting menu_share finishes this activity and returns to the previous screen.
		if (item.getItemId()==R.id.menu_share){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
