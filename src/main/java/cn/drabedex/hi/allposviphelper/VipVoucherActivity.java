/*
 * Lets a cashier look up a voucher by typed or scanned code, show its details, redeem it against a
 * sheet amount, and print a receipt. Clicks go through OnPayClicked, and scan results come back
 * through onActivityResult, which feeds the same lookup. Network results come back through doIt,
 * keyed by request type. The voucherId field links the two steps: a successful lookup sets it, and
 * redeeming refuses to run while it is null.
 */
package cn.drabedex.hi.allposviphelper;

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

import org.json.JSONObject;

/**
 * Only the fields assigned in onCreate, voucherId and voucherNo are written by the methods here.
 */
public class VipVoucherActivity extends AppCompatActivity implements AllposDoIt {
    private StringBuffer numList = new StringBuffer();
    private Button curBtn = null;
    private EditText etPayId = null;
    private TextView txVipInfo = null;
    /**
     * Holds the code that was in the input field when a lookup succeeded, and is reset to null at
     * the start of every new lookup.
     */
    private String voucherId = null;
    private EditText etAmount = null;
    private String voucherNo = null;
    private AllposSalesHelperApp mApp;
    private SoundPool soundPool;
    private int soundID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_voucher);
        mApp = (AllposSalesHelperApp)getApplication();
        etPayId = (EditText) findViewById(R.id.allpospayid);
        txVipInfo = (TextView) findViewById(R.id.vipinfolist) ;
        etAmount = (EditText) findViewById(R.id.allpospayamount);
        this.setTitle("卡券核销");
    }
    /**
     * A single click handler shared by the layout's buttons, dispatched on the clicked view's id;
     * unknown ids fall through and do nothing.
     */
    public void OnPayClicked(View v) {
        switch (v.getId()) {
            case R.id.allpospayback:
                this.finish();
                break;
            case R.id.allpospayok:
                mApp.hideIM(etPayId);
                doSearchVoucher();
                break;
            case R.id.allpospayscan:
                scanBarCode();
                break;
            case R.id.allposvippayed:
                mApp.hideIM(etPayId);
                doVoucher();
                break;
        }
    }
    /**
     * Redeeming needs two preconditions, in this order: a voucher found by a prior lookup, and a
     * positive total amount; for example an amount of 0 shows a prompt and returns focus to the
     * amount field without sending anything.
     */
    private void doVoucher(){
        if (voucherId == null) {
            mApp.showMessage(this,"请先查询有效的卡券!");
        } else {
            double amount = mApp.toDouble(etAmount.getText().toString());
            if (amount<=0){
                mApp.showMessage(this,"请先输入单据总金额!");
                etAmount.requestFocus();
            } else {
                mApp.waitTips(this, "正在提交卡券核销信息,请稍候...");
                // A fresh sheet number of type OTHER is generated for each redemption request.
                new AllposHttp(mApp, this).voucherPay(voucherId, amount, AllposContents.SHEETTYPE.OTHER.getNewSheetNo(mApp));
            }
        }
    }
    private void printVoucherInfo(String info) {
        PrintData  printData = new PrintData(this,mApp.getPrinterName(),mApp.getPrinterAddress(),null) ;
        printData.printSheet(this.mApp, "卡券核销" , info);
    }
    /**
     * voucherId is cleared before the empty check, so even a rejected empty lookup disables
     * redemption until a lookup succeeds.
     */
    private void doSearchVoucher() {
        String voucher = etPayId.getText().toString() ;
        voucherId = null;
        if (voucher.length()<1) {
            mApp.MessageBox(this,"提示","请先输入卡券号或扫描卡券二维码!");
        } else {
            mApp.waitTips(this,"正在查询卡券信息,请稍候...");
            new AllposHttp(this.mApp,this).getVoucherInfo(voucher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan can return null data, which is ignored here.
        if (data != null) {
            switch (requestCode) {  //判定是那个Intent返回的结果
                case AllposContents.SCANBAROCDE:
                    //获取扫描结果
                    String  tmpStr = data.getStringExtra("Barcode");
                    if (tmpStr != null) {
                        //将扫描出的信息显示出来
                        etPayId.setText(tmpStr);
                        // A scanned code goes straight into the lookup, so no second click is
                        // needed.
                        doSearchVoucher();
                    }
                    break;
                default:
            }
        }
    }
    private void  scanBarCode() {
        //实例化Intent
        Intent intent = new Intent(this, CaptureActivity.class);
        //开始执行intent 到CaptureActivity中
        startActivityForResult(intent,AllposContents.SCANBAROCDE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        //页面内容来源与menu中的login.xml
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the menu_share item is handled, by closing the screen; other items go to the
        // default handling.
        boolean rtn = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        int iMenuId = item.getItemId();

        if(iMenuId == R.id.menu_share){
            this.finish();
            rtn = true ;
        }else{
            rtn = super.onOptionsItemSelected(item) ;
        }
        return rtn;
    }

    @Override
    public void doIt(int type, boolean isOk, String data) {
        // The envelope is parsed before the transport flag is checked, and the business result is
        // only looked at when the transport succeeded.
        AllposRtnMsg rtnMsg = new AllposRtnMsg(data,false) ;
        mApp.waitTips(this,"") ;
        if (isOk)  {
            if (rtnMsg.isOk()) {
                if (type == AllposContents.GETVOUCHER) {
                    // The code is read back from the input field at reply time, then the field is
                    // cleared so the next scan starts empty.
                    voucherId = etPayId.getText().toString();
                    etPayId.setText("");
                    processVoucher(data);
                } else if (type == AllposContents.USEVOUCHER) {
                    consumeVoucher(data);
                    // After a redemption the field holds the voucher code again (set in
                    // consumeVoucher), so this repeat lookup refreshes the shown status.
                    doSearchVoucher();
                } else{
                    mApp.MessageBox(this, "提示", data);
                }
            } else {
                mApp.MessageBox(this, "处理异常", rtnMsg.getMsgInfo()) ;
            }
        } else {
            mApp.MessageBox(this, "查询失败", data);
        }
    }
    private void  consumeVoucher(String info) {
        AllposRtnMsg rtnMsg = new AllposRtnMsg(info,false) ;
        if (rtnMsg.isOk()) {
            try{
                JSONObject jsObj = rtnMsg.getBiz() ;
                // The amount shown and printed is the reduceCost the server returns, not the
                // amount the cashier typed.
                mApp.MessageBox(this,"核销成功","卡券核销成功,实际抵用金额为:" + jsObj.getString("reduceCost")+"元");
                etPayId.setText(voucherId);
                printVoucherInfo("卡券号:" + voucherId + "\n实际抵用金额:" + jsObj.getString("reduceCost")+"元");
            } catch (Exception ex){
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
        } else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo()) ;
        }
    }
    private void processVoucher(String info) {
        AllposRtnMsg rtnMsg = new AllposRtnMsg(info,false) ;
        StringBuffer vipInfo = new StringBuffer() ;
        if (rtnMsg.isOk()) {
            try{
                JSONObject jsObj = rtnMsg.getBiz() ;
                voucherNo = jsObj.getString("code");
                vipInfo.append("  卡券号:"+ voucherNo);
                vipInfo.append("\n");
                vipInfo.append("  卡券标题:"+ jsObj.getString("title"));
                vipInfo.append("\n");
                vipInfo.append("  核销金额:"+ jsObj.getString("reduceCost"));
                vipInfo.append("\n");
                vipInfo.append("  起用门槛金额:"+ jsObj.getString("leastCost"));
                vipInfo.append("\n");
                vipInfo.append("  卡券状态:"+ jsObj.getString("status"));
                vipInfo.append("\n");
            } catch (Exception ex){
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
            txVipInfo.setText(vipInfo.toString());
        } else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo()) ;
        }
    }
    /**
     * Replaces the details text with the given string as is.
     */
    private void processVipInfo(String info) {
        txVipInfo.setText(info);
     }
}
