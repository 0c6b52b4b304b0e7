/*
 * Lets staff reverse a member's stored-value recharge or count recharge. A card number is typed or
 * scanned and looked up through AllposHttp. The reply comes back through doIt, which routes it by
 * request type: processVipInfo shows the member, and processIntegral handles an undo result. An
 * undo sends the chosen transaction number to one of two refund calls, picked by the radio button.
 * On success it marks the matching local sale record as undone, looks the member up again, and
 * prints a slip when an amount was reversed. vipNo, sheetNo, outTradeSheetNo and payAmount carry
 * state between these steps, so a member must be looked up before the recent-transaction list can
 * be shown.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the AllposDoIt callback for every AllposHttp request it starts, so doIt receives both
 * lookup replies and undo replies.
 */
public class UnRechargeActivity extends AppCompatActivity implements AllposDoIt {

    private AllposSalesHelperApp mApp;
    private SoundPool soundPool;
    private int soundID;
    private StringBuffer numList = new StringBuffer();
    private Button curBtn = null;
    private EditText etPayId = null;
    private TextView txVipInfo = null;
    /**
     * Amount reversed by the last undo. Zero means a plain lookup, which shows only the bare
     * balance and prints nothing.
     */
    private double payAmount = 0;
    /**
     * Card code from the last successful lookup, filled by processVipInfo. It is sent with each
     * refund call and used to filter local records.
     */
    private String vipNo = null;
    private String outTradeSheetNo = null;// 退款掉的订单编号(原订单编号)
    /**
     * Local number for the undo record, reserved when an undo is submitted. When it is non-empty,
     * processVipInfo prefixes the member text with it and with the original number.
     */
    private String sheetNo;

    private TextView txRules = null;
    private EditText edtDoPayId = null;
    private boolean undoRecharge = true;
    /**
     * Checked means a stored-value recharge (充值) is being undone, unchecked means a count recharge
     * (充次). This choice picks the refund call, the local record filter, and whether an amount is
     * read back.
     */
    private RadioButton rbRecharge = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_recharge);
        mApp = (AllposSalesHelperApp) getApplication();
        etPayId = (EditText) findViewById(R.id.allpospayid);
        txVipInfo = (TextView) findViewById(R.id.vipinfolist);
        edtDoPayId = (EditText) findViewById(R.id.edt_allposdopayid);
        rbRecharge=(RadioButton)findViewById(R.id.isRecharge);
        setTitle("会员充值/次撤消");
    }

    /**
     * 处理点击事件
     *
     * @param v
     */
    public void OnPayClicked(View v) {
        // Every button in the layout routes here by view id.
        switch (v.getId()) {
            case R.id.allpospayback:
                this.finish();
                break;
            case R.id.allpospayok:
                mApp.hideIM(etPayId);
                // Cleared so the coming lookup is shown as a plain query, with no undo lines and
                // no printing.
                payAmount = 0;
                sheetNo = null;
                doSearchVip();
                break;
            case R.id.allpospayscan:
                scanBarCode();
                break;
            case R.id.allposvipundo:
                undoRecharge();
                break;
            case R.id.btn_getdosheetlist:
                // The type word is matched as a prefix of c_remark when local records are
                // searched.
                if (!rbRecharge.isChecked()) {
                    showLastDoSheetList("充次");
                }else{
                    showLastDoSheetList("充值");
                }
                break;
        }
    }

    /**
     * 会员次/充值撤消
     */
    private void undoRecharge() {
        outTradeSheetNo = edtDoPayId.getText().toString();
        // An empty field stops here, before any wait tip or request is shown.
        if (outTradeSheetNo==null||outTradeSheetNo.length() < 1) {
            mApp.MessageBox(this, "提示", "请先输入或选择有效的交易流水号!");
            return;
        }
        mApp.waitTips(this, "正在提交撤消请求,请稍候...");
        // A new local sheet number is taken before the request because processIntegral writes the
        // undo record under it and processVipInfo displays it.
        sheetNo = AllposContents.SHEETTYPE.OTHER.getNewSheetNo(mApp);
        // Unchecked sends a count refund and checked sends a stored-value refund. Both are keyed
        // by the current member and the original transaction number.
        if(!rbRecharge.isChecked()) {
            new AllposHttp(mApp, this).vipCsReFund(vipNo, outTradeSheetNo);
        }else{
            new AllposHttp(mApp, this).vipReFund(vipNo, outTradeSheetNo);
        }
    }

    /**
     * 搜索会员
     */
    private void doSearchVip() {
        String tmp = etPayId.getText().toString();
        // Blank input only shows a prompt. Otherwise a wait tip is shown and the reply arrives
        // later in doIt.
        if (tmp.length() < 1) {
            mApp.MessageBox(this, "提示", "请先输入会员卡号或扫描会员卡!");
        } else {
            mApp.waitTips(this, "正在查询会员信息,请稍候...");
            new AllposHttp(mApp, this).getVipInfo(tmp);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String tmpStr;
        // A scan that returns no Intent is ignored.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case AllposContents.SCANBAROCDE:
                tmpStr = data.getStringExtra("Barcode");
                if (tmpStr != null) {
                    this.etPayId.setText(tmpStr);
                    // A scanned card is a plain lookup, like the search button.
                    payAmount = 0;
                    sheetNo = null;
                    doSearchVip();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 扫描
     */
    private void scanBarCode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, AllposContents.SCANBAROCDE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bl;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (item.getItemId() == R.id.menu_share) {
            this.finish();
            bl = true;
        } else {
            bl = super.onOptionsItemSelected(item);
        }
        return bl;
    }

    @Override
    public void doIt(int type, boolean isOk, String data) {
        AllposRtnMsg rtnMsg;
        // A null reply returns at once, before the waitTips call below.
        if (data == null) {
            return;
        }
        rtnMsg = new AllposRtnMsg(data, false);
        mApp.waitTips(this, "");
        // isOk false means the request itself failed and data holds the error text. Otherwise the
        // status inside the reply decides the outcome.
        if (isOk) {
            if (rtnMsg.isOk()) {
                switch (type) {
                    case AllposContents.GETVIPINFO: // 获取会员信息
                        // The input is cleared after a successful lookup; processIntegral refills
                        // it with vipNo to search again.
                        etPayId.setText("");
                        processVipInfo(data);
                        break;
                    case AllposContents.ALLPOSUNDOIT: // 撤消请求结果
                        processIntegral(data);
                        break;
                }
            } else {
                mApp.MessageBox(this, "查询异常", rtnMsg.getMsgInfo());
            }
        } else {
            mApp.MessageBox(this, "查询失败", data);
        }
    }

    /**
     * 返回整体退货结果
     *
     * @param info
     */
    private void processIntegral(String info) {
        AllposRtnMsg rtnMsg = new AllposRtnMsg(info, false);
        // The member is searched again so the screen shows the balance after the undo. That reply
        // reaches processVipInfo, which reads sheetNo, outTradeSheetNo and payAmount.
        etPayId.setText(vipNo);
        doSearchVip();
        JSONObject jsObj;
        if (rtnMsg.isOk()) {
            try {
                jsObj = rtnMsg.getBiz();
                DbService db = null;
                try {
                    db = new DbService(this);
                    SheetPayInfo sheetPayInfo = new SheetPayInfo(mApp, db, AllposContents.SHEETTYPE.SALE.getSheetType());
                    // Only a stored-value undo reads an amount. A count undo leaves zero, so the
                    // refreshed view shows the plain balance and no slip is printed.
                    payAmount = rbRecharge.isChecked() ? jsObj.getDouble("amount") : 0;
                    // Single quotes in the typed number are doubled so the value stays inside the
                    // SQL string literal.
                    int rtn = sheetPayInfo.retrieveWithNoSheetNo(db, " where c_flowno='" + outTradeSheetNo.replace("'", "''") + "'");// 查寻原交易单
                    // A result above zero means a local record of the original exists; it is
                    // marked undone under sheetNo and saved. A missing record is still reported as
                    // undone, since the server accepted the undo.
                    if (rtn > 0) {
                        sheetPayInfo.undoSheet(sheetNo, "撤消充值");
                        sheetPayInfo.finished();
                        if (!sheetPayInfo.save()) throw new Exception(sheetPayInfo.getErrorText());
                        mApp.MessageBox(this, "提示", "撤消交易成功!");
                    } else {
                        mApp.MessageBox(this, "提示", "交易已撤销,但本机无该交易的明细信息,交易撤消记录将不会保存在本机(可通过会员云端查询)");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mApp.MessageBox(this, "提示", "交易已撤销,但本机保存撤消记录失败:" + ex.getMessage());
                } finally {
                    if (db != null) db.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
        } else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo());
        }
    }

    /**
     * 打印
     */
    private void printInfo() {
        // 打印
        PrintData printData = new PrintData(this, mApp.getPrinterName(), mApp.getPrinterAddress(), null);
        // Prints the same text shown on screen, so the slip includes the undo lines built by
        // processVipInfo.
        printData.printSheet(mApp, "会员充值撤销", txVipInfo.getText().toString());
    }

    /**
     * 解析会员信息
     *
     * @param info
     */
    private void processVipInfo(String info) {
        AllposRtnMsg rtnMsg = new AllposRtnMsg(info, false);
        StringBuffer vipInfo = new StringBuffer();
        JSONObject jsObj;
        if (rtnMsg.isOk()) {
            try {
                jsObj = rtnMsg.getBiz();
                // vipNo is replaced by the code in each successful reply.
                vipNo = jsObj.getString("code");

                if (sheetNo != null && sheetNo.length() > 0) {
                    vipInfo.append("交易流水号:" + sheetNo);
                    vipInfo.append("\n");
                    vipInfo.append("原交易流水号:" + outTradeSheetNo);
                    vipInfo.append("\n");
                }
                vipInfo.append("卡号:" + vipNo);
                vipInfo.append("\n");
                vipInfo.append("姓名:" + jsObj.getString("name"));
                vipInfo.append("\n");
                vipInfo.append("性别:" + jsObj.getString("sex"));
                vipInfo.append("\n");
                vipInfo.append("号码:" + jsObj.getString("mobile"));
                vipInfo.append("\n");
                if (payAmount == 0) {
                    vipInfo.append("储值:" + jsObj.getString("balance"));
                    vipInfo.append("\n");
                } else {
                    // The before balance is the after balance plus the absolute amount. For
                    // example, balance 50 with amount 30 shows 80 before, 30 reversed and 50
                    // after.
                    vipInfo.append("撤销充值前余额:" + (mApp.toDouble(jsObj.getString("balance"))+Math.abs(payAmount)));
                    vipInfo.append("\n");
                    vipInfo.append("本次撤销:" + Math.abs(payAmount));
                    vipInfo.append("\n");
                    vipInfo.append("撤销后余额:" + mApp.toDouble(jsObj.getString("balance")));
                    vipInfo.append("\n");
                }
                vipInfo.append("积分:" + jsObj.getString("points"));
                vipInfo.append("\n");
                vipInfo.append("等级:" + jsObj.getString("level"));
                vipInfo.append("\n");
                vipInfo.append("生日:" + jsObj.getString("birthday"));
                vipInfo.append("\n");
            } catch (Exception ex) {
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
            txVipInfo.setText(vipInfo.toString());
        } else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo());
        }
        // Printing depends only on payAmount, not on the reply status.
        if (payAmount != 0) {
            printInfo();
        }
    }

    /**
     * 按钮类型
     */
    private final int GETDOSHEETLIST = 2000;

    /**
     * 显示最近有效的交易信息
     */
    private void showLastDoSheetList(String type) {
        ArrayList<String> codes = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<HashMap<String, String>> details;
        HashMap<String, String> detail;
        // A looked-up member is needed because records are filtered by card.
        if(vipNo==null||vipNo.length()<1){
            mApp.MessageBox(this, "提示", "请先输入会员卡号或扫描会员卡!");
            return;
        }
        // Keeps this card's records that have a positive amount and whose remark starts with the
        // type word, newest first, at most ten rows.
        String sql = " where n_amount>0 and c_payid='" + vipNo.replace("'", "''") + "' and c_remark like '"+type+"%' order by d_paytime desc limit 0,10 ";// 找出最近充值记录中的前10条
        try {
            DbService db = new DbService(this);
            SheetPayInfo sheetPayInfo = new SheetPayInfo(mApp, db, AllposContents.SHEETTYPE.SALE.getSheetType());
            int rtn = sheetPayInfo.retrieveWithNoSheetNo(db, sql);
            if (rtn > 0) {
                details = sheetPayInfo.getDetails();
                for (int i = 0; i < details.size(); i++) {
                    detail = details.get(i);
                    codes.add(detail.get("c_flowno"));
                    // codes and names are filled in step so the index of the chosen row maps back
                    // to its flow number.
                    names.add("流水号:" + detail.get("c_flowno") + "\n充值金额:" + detail.get("n_amount") + "\n充值时间:" + detail.get("d_paytime") + "\n-------------");
                }
            }
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int size = codes.size();
        if (size < 1) {
            mApp.MessageBox(this, "提示", "本机无可撤消充值记录!");
            return;
        }
        showList("请选择业务流水号", names.toArray(new String[size]), codes.toArray(new String[size]), GETDOSHEETLIST);


    }

    /**
     * Shows items as a single-choice list with nothing preselected. The tapped index picks the
     * same entry of itemids, so both arrays must have the same length and order.
     */
    void showList(String msg, final  String[] items, final String[] itemids, final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);
        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (type) {
                            case GETDOSHEETLIST:
                                edtDoPayId.setText(itemids[which]);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

}
