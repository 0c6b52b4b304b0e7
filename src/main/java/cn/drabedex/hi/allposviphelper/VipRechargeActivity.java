/*
 * Runs a member recharge screen. A typed or scanned card number is looked up through AllposHttp,
 * the user picks a payment way and a recharge rule from server lists, and then a recharge request
 * is sent. Every server reply comes back through doIt, which routes it by request type to
 * processList, processVipInfo or processIntegral. These calls share state in fields: vipNo is set
 * by a lookup, while payAmount and sheetNo are set when a recharge is sent and reset by a manual
 * lookup or scan. After a recharge the member is looked up again; because payAmount is then
 * nonzero, the info shows balances before and after the recharge and is printed.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipRechargeActivity extends AppCompatActivity implements
		AllposDoIt {
	private AllposSalesHelperApp mApp;
	private  StringBuffer numList = new StringBuffer();
	private Button curBtn = null;
	private  EditText etPayId = null;
	private TextView txVipInfo = null;
	/**
	 * Amount of the last sent recharge. A value of 0.0 marks a plain lookup, and it decides
	 * whether processVipInfo shows the stored balance or the before and after balances with a
	 * printout.
	 */
	private double payAmount=0.0;
	/**
	 * Card code from the last successful lookup. doVipIntegral refuses to run while it is null or
	 * empty.
	 */
	private String vipNo=null;
	private EditText etPoints = null;
	/**
	 * Id chosen in the recharge-rule dialog. It stays empty if no rule is chosen and is still
	 * passed to vipRecharge.
	 */
	private String rechargeRuleId = "";
	/**
	 * Payment code chosen in the payment dialog. doVipIntegral requires it.
	 */
	private String payMentId ="";
    /**
     * Sheet number of the last recharge. When it is set, processVipInfo puts it at the top of the
     * member info.
     */
    private String sheetNo;
	private  TextView txRules = null;
    private EditText edtPayment= null;
    private EditText edtRechargeRule= null;
    private SoundPool soundPool ;
    private  int soundID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_recharge);
        mApp = (AllposSalesHelperApp) getApplication();
		etPayId = (EditText) findViewById(R.id.allpospayid);
		txVipInfo = (TextView) findViewById(R.id.vipinfolist);
        etPoints = (EditText)findViewById(R.id.allpospayamount);
		txRules =(TextView) findViewById(R.id.info_ruletips);
		edtPayment = (EditText)findViewById(R.id.edt_paymentway);
		edtRechargeRule = (EditText)findViewById(R.id.edt_allpospayamount);
		setTitle("会员充值");
	}

	/**
	 * Click handler for this screen's buttons, dispatched by view id. The payment and rule buttons
	 * only start a request; the list dialog opens later from doIt.
	 */
	public void OnPayClicked(View v) {

		switch (v.getId()) {
		case R.id.allpospayback:
			finish();
			break;
		case R.id.allpospayok:
			mApp.hideIM(etPayId);
			// Resetting payAmount and sheetNo makes the coming lookup a plain query, with no
			// before and after balance, no sheet number and no printout.
			payAmount = 0.0;
			sheetNo = null;
			doSearchVip();
			break;
			case R.id.allpospayscan:
				scanBarCode();
				break;
		case R.id.allposvipintegral:
			doVipIntegral();
			break;
		case R.id.btn_paymentway:
		{
			mApp.waitTips(this, "正在查询支付方式信息,请稍候...");
			new AllposHttp(mApp, this).getPayments();
			break;
		}
		case R.id.btn_rechargerule:
		{
			mApp.waitTips(this, "正在查询充值规则信息,请稍候...");
			new AllposHttp(mApp, this).getRechargeRule();
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Checks run in order (member looked up, nonzero amount, payment chosen), and the first
	 * failure shows a message and stops. The amount field is filled when a rule is chosen, but it
	 * can also be typed.
	 */
	private void doVipIntegral() {
		if (vipNo==null || vipNo.length()<1) {
			mApp.showMessage(this,"请先查询会员信息!");
			return;
		}
		double amount = mApp.toDouble( edtRechargeRule.getText().toString());
		if (amount==0){
			mApp.showMessage(this,"请输入有效的充值金额!");
			return;
		}
		if (payMentId==null || payMentId.length()<1){
			mApp.showMessage(this,"请先选择有效的支付方式!");
			return;
		}
		// Kept so the lookup that follows the reply can show the balance before and after this
		// recharge.
		payAmount = amount;
		mApp.waitTips(this, "正在提交充值请求,请稍候...");
		// A new sheet number is made for each request. It is later shown in the member info and
		// stored with the local payment record.
		sheetNo =AllposContents.SHEETTYPE.OTHER.getNewSheetNo(mApp);
		new AllposHttp(mApp,this).vipRecharge(vipNo,amount,sheetNo,payMentId,rechargeRuleId);
	}

	/**
	 * Prints the member text currently shown and refuses when nothing has been looked up yet.
	 */
	private void printVipInfo(){
		String data = txVipInfo.getText().toString();
		if (data == null || data.length()<1){
			mApp.MessageBox(this,"提示","请先查询会员信息!");
			return;
		}
		PrintData printData = new PrintData(this, mApp.getPrinterName(),
				mApp.getPrinterAddress(), null);
		printData.printSheet(mApp,"会员信息",data);
	}
	/**
	 * Looks up the card number in the input field. The reply arrives in doIt as GETVIPINFO.
	 */
	private void doSearchVip() {

		String tmp = etPayId.getText().toString();
		if (tmp.length() < 1) {
			mApp.MessageBox(this,"提示", "请先输入会员卡号或扫描会员卡!");
		} else {
			mApp.waitTips(this,"正在查询会员信息,请稍候...");
			new AllposHttp(mApp, this).getVipInfo(tmp);
		}

	}

	/**
	 * Handles only the scanner result started by scanBarCode. The request code SCANBAROCDE must match the
	 * one used there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
        switch (requestCode) {
            // barcode scanner result
            case AllposContents.SCANBAROCDE: {

                String tmpStr = data.getStringExtra("Barcode");
                if (tmpStr != null) {
                    etPayId.setText(tmpStr);
                    // A scanned card is a plain lookup, like the confirm button.
                    payAmount = 0.0;
                    sheetNo = null;
                    doSearchVip();

                }
                break;
            }
            default:
                break;
        }
	}

	private void scanBarCode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, AllposContents.SCANBAROCDE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The share item closes the screen; other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (item.getItemId() == R.id.menu_share) {

			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}



	@Override
	public void doIt(int type,boolean isOk, String data) {
		if (data == null) {
			return;
		}
		AllposRtnMsg rtnMsg = new AllposRtnMsg(data,false);
		mApp.waitTips(this,"");
		if (isOk) {
			if (rtnMsg.isOk()) {
                switch (type){
                    // recharge rules
                    case AllposContents.GETRECHARGERULE:
                        processList("请选择充值规则",data,AllposContents.GETRECHARGERULE);
                        break;
                    // payment ways
                    case AllposContents.GETPAYMENTS:
                        processList("请选择充值付款方式",data,AllposContents.GETPAYMENTS);
                        break;
                    // points change result
                    case AllposContents.VIPPOINTS:
                        processIntegral(data);
                        break;
                    // member info
					case AllposContents.GETVIPINFO:
						// The input is cleared once a member is found, so the next lookup needs a
						// new entry or scan.
						etPayId.setText("");
                        processVipInfo(data);
                        break;
                    // recharge result, handled the same way as VIPPOINTS
                    case AllposContents.ALLPOSRECHARE:
                        processIntegral(data);
                        break;
                    default:
                        break;

                }

			} else {
				mApp.MessageBox(this,"查询异常", rtnMsg.getMsgInfo());
			}
		} else {
			mApp.MessageBox(this,"查询失败", data);
		}

	}

	/**
	 * Handles both recharge and points replies. It first puts vipNo back into the input and starts
	 * a new lookup while payAmount still holds the recharge amount. As a result, the refreshed
	 * info shows before and after balances and is printed.
	 */
	private void processIntegral(String info){
		AllposRtnMsg rtnMsg = new AllposRtnMsg(info,false);
        String payName =edtPayment.getText().toString();
        String rules=txRules.getText().toString();
        etPayId.setText(vipNo);
        doSearchVip();
		if (rtnMsg.isOk()) {
			try {
                // The note stored with the local record is "充值" alone, or "充值:" followed by the
                // chosen rule text.
                if (rules==null || rules.length()<1) {
                    rules="充值";
                }else {
                    rules="充值:"+rules;
                }
				// The business part is read only to check that it parses. If that throws, the
				// outer catch reports incomplete data and no record is saved.
				rtnMsg.getBiz();
				mApp.MessageBox(this, "提示", "充值成功!");
                // If saving the local payment record fails, the user is told after the success
                // message.
                try {

                    // Stores the recharge locally as a sale-type sheet payment, using payAmount in
                    // both amount arguments, the current time and the recharge sheet number.
                    DbService db = new DbService(this);
                    SheetPayInfo sheetPayInfo = new SheetPayInfo(mApp, db,
                            AllposContents.SHEETTYPE.SALE.getSheetType());
                    sheetPayInfo.add(payAmount, payMentId,
                            payName,
                            vipNo, payAmount, mApp
                                    .getSysDate("yyyy-MM-dd HH:mm:ss"),
                           sheetNo, rules);
                    sheetPayInfo.finished();
                    boolean saved = sheetPayInfo.save();

                    // The database is closed before a failed save is turned into an exception, so
                    // that path still releases it.
                    db.close();
                    if (!saved) throw new Exception(sheetPayInfo.getErrorText());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mApp.MessageBox(this, "提示", "充值成功,但本机保存充值记录失败:" + ex.getMessage());
                }
			} catch (Exception ex) {
				ex.printStackTrace();
				mApp.MessageBox(this,"查询数据不完整", ex.getMessage());
			}
		} else {
			mApp.MessageBox(this,"提示", rtnMsg.getMsgInfo());
		}
	}
	private void printInfo(){

		PrintData printData = new PrintData(this, mApp.getPrinterName(), mApp.getPrinterAddress(), null);
		printData.printSheet(mApp,"会员充值",txVipInfo.getText().toString());
	}

	/**
	 * Builds the member text from the reply's business object. A missing field throws and shows an
	 * incomplete-data message, and the text built so far is still put in the view.
	 */
	private void processVipInfo(String info) {
		AllposRtnMsg rtnMsg = new AllposRtnMsg(info,false);
		StringBuffer vipInfo = new StringBuffer();
		if (rtnMsg.isOk()) {
			try {
				JSONObject jsObj = rtnMsg.getBiz();
                vipNo =jsObj.getString("code");
                if (sheetNo != null && sheetNo.length() > 0) {
                    vipInfo.append("交易流水号:" + sheetNo);
                    vipInfo.append("\n");
                }
				vipInfo.append("  卡号:"
						+ vipNo);
				vipInfo.append("\n");
				vipInfo.append("  姓名:" + jsObj.getString("name"));
				vipInfo.append("\n");
				vipInfo.append("  性别:" + jsObj.getString("sex"));
				vipInfo.append("\n");
				vipInfo.append("  号码:" + jsObj.getString("mobile"));
				vipInfo.append("\n");
                if (payAmount ==0.0){
                    vipInfo.append("  储值:" + jsObj.getString("balance"));
                    vipInfo.append("\n");

                }else {
                    // The reply's balance already includes the recharge, so the earlier balance is
                    // derived from it. For example, a balance of 150 after a 100 recharge shows
                    // 50.0 before, 100.0 charged and 150.0 after.
                    vipInfo.append("  充值前余额:" +  (mApp.toDouble(jsObj.getString("balance"))-payAmount));
                    vipInfo.append("\n");
                    vipInfo.append("  本次充值:" + payAmount);
                    vipInfo.append("\n");
                    vipInfo.append("  充值后余额:" + mApp.toDouble(jsObj.getString("balance")));
                    vipInfo.append("\n");
                }
				vipInfo.append("  积分:" + jsObj.getString("points"));
				vipInfo.append("\n");
				vipInfo.append("  等级:" + jsObj.getString("level"));
				vipInfo.append("\n");
				vipInfo.append("  生日:" + jsObj.getString("birthday"));
				vipInfo.append("\n");
			} catch (Exception ex) {
				ex.printStackTrace();
				mApp.MessageBox(this,"查询数据不完整", ex.getMessage());
			}
			txVipInfo.setText(vipInfo.toString());
		} else {
			mApp.MessageBox(this,"提示", rtnMsg.getMsgInfo());
		}
        // Printing follows only the lookups triggered after a recharge. It also happens when the
        // lookup reply was not ok, and then it prints the text already shown.
        if (payAmount!=0.0){
            printInfo();
        }
	}
	/**
	 * Turns a list reply into three index-aligned arrays for showList: ids, display names and data
	 * values. For rules, the data is the face value, and the name combines value, present and
	 * points with the first ten characters of the start and expiry times. For payments, both id
	 * and data are the code.
	 */
	private void processList(String title, String info, int type){

		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> datas = new ArrayList<String>();
		try {
			JSONObject jsObj = new JSONObject(info);
			// A flag of 0 means success; otherwise the reply's message is shown. Any parse error,
			// including a time shorter than ten characters, is only printed to the stack trace,
			// and no dialog opens.
			if (jsObj.getJSONObject("msg").getInt("flag") == 0) {

				JSONArray jsArray = jsObj.getJSONArray("biz");
				JSONObject jsItem = null;
				switch (type){
					case AllposContents.GETRECHARGERULE:
						for (int i = 0; i < jsArray.length(); i++) {
							jsItem = jsArray.getJSONObject(i);
							ids.add(jsItem.getString("id"));
							datas.add(jsItem.getString("faceValue"));

							names.add("充值"+jsItem.getString("faceValue")+"送"+jsItem.getString("present")+",另送积分"+jsItem.getString("points")
									+"\n有效期:"+jsItem.getString("startTime").substring(0,10)+"至"+jsItem.getString("expires").substring(0,10)

									+"\n******************");

						}
						break;
					case AllposContents.GETPAYMENTS:
						for (int i = 0; i < jsArray.length(); i++) {
							jsItem = jsArray.getJSONObject(i);
							ids.add(jsItem.getString("code"));
							datas.add(jsItem.getString("code"));
							names.add(jsItem.getString("name"));

						}
						break;
					default:
						break;

				}
                int size = ids.size();
				showList(title,names.toArray(new String[size]),ids.toArray(new String[size]),datas.toArray(new String[size]),type);
			}
			else{
				mApp.MessageBox(this,"获取失败",jsObj.getString("message"));

			}


		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * Single-choice dialog with nothing preselected. The clicked index selects the same position
	 * in all three arrays, so they must have equal length and order. A choice updates the fields
	 * that doVipIntegral reads and then closes the dialog.
	 */
	void showList(String title, final String[] items, final String[] itemids, final String[] data, final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (type) {

					case AllposContents.GETPAYMENTS:
						payMentId = itemids[which];
						edtPayment.setText(items[which]);
						break;
					case AllposContents.GETRECHARGERULE:
						rechargeRuleId = itemids[which];
						txRules.setText(items[which]);
						// The face value put here is what doVipIntegral later reads as the
						// recharge amount.
						edtRechargeRule.setText(data[which]);
						break;
					default:
						break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

}
