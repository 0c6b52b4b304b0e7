/*
 * Undoes a member's count-based consumption through server requests, with no local record. The
 * card number is typed in or scanned. Each request goes out through AllposHttp, and its reply
 * comes back to doIt, which routes it by request type to the parser for member data, count
 * services or consumption list. vipNo, set by the member lookup, is shared by the consumption-list
 * and undo requests. A trade number picked from the list only fills the input field until the undo
 * button sends it, and each undo attempt makes a new sheet number that later member lookups show.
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

//*****************************************************
//** 功能描述:会员流水撤销
//** 主要类型 :AppCompatActivity
//*****************************************************
public class UnPayCsActivity extends AppCompatActivity implements AllposDoIt {

    /**
     * Undoes a member's count-based consumption. The flow is: member lookup (GETVIPINFO), the member's
     * count services (GETRECHARESERVICELISTFORVIP), the consumption list (GETCONSUMELISTFORVIP) to
     * pick a trade number, then the undo request (ALLPOSUNDOIT).
     */
    private AllposSalesHelperApp mApp;
    private int soundID;
    private SoundPool soundPool;
    private StringBuffer numList = new StringBuffer();
    private Button curBtn = null;
    private EditText etPayId = null;
    private TextView txVipInfo = null;
    private double payAmount =0;
    /**
     * Card code from the last successful member lookup; null until one succeeds.
     */
    private String vipNo =null;
    private String outTradeSheetNo =null;
    private TextView txRules = null;
    /**
     * Sheet number of the latest undo attempt; once set, processVipInfo lists it with
     * outTradeSheetNo above the member details.
     */
    private String sheetNo; //销售流水号
    private EditText edtDoPayId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_pay_cs);
        mApp = (AllposSalesHelperApp)getApplication() ;
        etPayId = (EditText)findViewById(R.id.allpospayid);
        txVipInfo = (TextView) findViewById(R.id.vipinfolist);
        edtDoPayId = (EditText)findViewById(R.id.edt_allposdopayid);
        this.setTitle("会员扣次撤消");
    }

    public void OnPayClicked(View v){
        switch (v.getId()) {
            case R.id.allpospayback:
                finish();
                return;
            case R.id.allpospayok:
                mApp.hideIM(etPayId);//隐藏虚拟键盘
                payAmount = 0.00;
                doSearchVip();
                break;
            case R.id.allpospayscan:
                scanBarCode();
                break;
            case R.id.allposvipundo:
                undoPayCs();
                break;
            case R.id.btn_getdosheetlist:
                showLastDoSheetList();
                break;
        }
    }

    private void undoPayCs(){
        // outTradeSheetNo takes the entered text. vipNo comes from the last member lookup, so a
        // member must be looked up before undoing.
        outTradeSheetNo = edtDoPayId.getText().toString();
        if(outTradeSheetNo != null && outTradeSheetNo.length() >= 1) {
            mApp.waitTips(this, "正在提交扣次消费撤消请求,请稍候...");
            // A new sheet number is made on every attempt, including a retry of the same trade
            // number, and is sent with the card and trade numbers.
            sheetNo = AllposContents.SHEETTYPE.OTHER.getNewSheetNo(mApp);
            new AllposHttp(mApp, this).vipUnPayCs(vipNo, outTradeSheetNo, sheetNo);
        }else{
            mApp.MessageBox(this,"提示","请先输入或选择有效的交易流水号!");
        }
    }
    private void doSearchVip(){
        String tmp = etPayId.getText().toString();
        // Empty input only prompts; otherwise the reply arrives in doIt as GETVIPINFO.
        if (tmp.length() < 1){
            mApp.MessageBox(this,"提示","请先输入会员卡号或扫描会员卡!");
        }else{
            mApp.waitTips(this,"正在查询会员信息,请稍候...");
            new AllposHttp(mApp,this).getVipInfo(tmp);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String tmpStr = null;
        // data is null when the scanner returns no result intent. Only SCANBAROCDE is handled,
        // and a non-null barcode starts the member lookup immediately.
        if(data != null){
            switch (requestCode) {
                case AllposContents.SCANBAROCDE:
                    tmpStr = data.getStringExtra("Barcode");
                    if (tmpStr != null) {
                        etPayId.setText(tmpStr);
                        doSearchVip();
                    }
                    break;
            }
        }
    }

    private void scanBarCode() {
        //ZXing二维码扫描
        Intent intent = new Intent(this,CaptureActivity.class);
        // The scanner's result returns to onActivityResult under this same request code.
        startActivityForResult(intent, AllposContents.SCANBAROCDE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        int id = item.getItemId();
        if(id == R.id.menu_share){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getVipServiceList(String vipNo){
        mApp.waitTips(this, "正在查询会员次卡消费信息,请稍候...");
        // The reply arrives as GETRECHARESERVICELISTFORVIP, and processServiceList appends it to
        // the member text.
        new AllposHttp(mApp, this).getRechargeServicelist(vipNo);
    }

    @Override
    public void doIt(int inType, boolean isDone, String msgInfo) {
        if(msgInfo == null) return;
        AllposRtnMsg rtnMsg = new AllposRtnMsg(msgInfo,false);
        mApp.waitTips(this,"");
        // A failed request (isDone false) shows the raw reply, a completed reply not marked ok
        // shows its message, and only ok replies reach the handlers below.
        if(isDone) {
            if(rtnMsg.isOk()) {
                switch (inType) {
                    case AllposContents.GETVIPINFO:
                        // The card field is cleared before parsing, so the next entry or scan
                        // starts from an empty field.
                        etPayId.setText("");
                        processVipInfo(msgInfo);
                        break;
                    case AllposContents.GETRECHARESERVICELISTFORVIP:
                        processServiceList(msgInfo);
                        break;
                    case AllposContents.ALLPOSUNDOIT:
                        // An ok undo reply only shows a message; the member text and the remaining
                        // counts are not refreshed.
                        mApp.MessageBox(this, "提示", "撤销消费成功!");
                        break;
                    case AllposContents.GETCONSUMELISTFORVIP:
                        processConsumeList(msgInfo);
                        break;
                }
            }else {
                mApp.MessageBox(this, "查询异常", rtnMsg.getMsgInfo());
            }
        }else {
            mApp.MessageBox(this, "查询失败", msgInfo);
        }
    }

    private void processConsumeList(String msgInfo){
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        try {
            JSONObject jsObj = new JSONObject(msgInfo);
            JSONObject jsMsg = jsObj.getJSONObject("msg");
            // This reply is read from the raw JSON. msg.flag 0 means success and the items sit in
            // biz, while on failure the top-level message is shown.
            if (jsMsg.getInt("flag") == 0) {
                JSONArray jsArray = jsObj.getJSONArray("biz");
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject jsItem = jsArray.getJSONObject(i);
                    long qty = jsItem.getLong("quantity");
                    String sheetNo =jsItem.getString("outTradeNo");
                    // An item is kept only if its trade number is not the text "null" and its
                    // quantity is at least 1; for example, an item with quantity 0 is left out.
                    if(sheetNo!= null && !"null".equals(sheetNo)
                            && qty >= 1){
                        ids.add(sheetNo);
                        names.add("单号:" + sheetNo + " 消费" + qty + "次,消费时间:" + jsItem.getString("tradeTime")+"\n"+"******************");
                    }
                }
                int rsSize = ids.size();
                // The dialog opens even when no item qualified, and then it has no choices.
                showList("请选择业务流水号", names.toArray(new String[rsSize]), ids.toArray(new String[rsSize]), AllposContents.GETDOSHEETLIST);
            }else {
                mApp.MessageBox(this, "获取失败", jsObj.getString("message"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A missing key or malformed JSON ends up here, and the exception message is shown.
            mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
        }
    }

    private void printInfo(){
        PrintData printData = new PrintData(this,mApp.getPrinterName(),mApp.getPrinterAddress(),
                null);
        // Prints the current member text under a fixed title.
        printData.printSheet(mApp,"会员充值撤销",txVipInfo.getText().toString());
    }

    private void processVipInfo(String msgInfo){
        AllposRtnMsg rtnMsg = new AllposRtnMsg(msgInfo,false);
        StringBuffer vipInfo = new StringBuffer();
        if(rtnMsg.isOk()){
            try {
                JSONObject jsObj = rtnMsg.getBiz();
                // vipNo is replaced by the card code from this reply, and later list and undo
                // requests use that code.
                vipNo =jsObj.getString("code");
                // After an undo attempt, the new sheet number and the trade number head the member
                // text.
                if(sheetNo != null && sheetNo.length() > 0){
                    vipInfo.append("交易流水号:"+sheetNo);
                    vipInfo.append("\n");
                    vipInfo.append("原交易流水号:"+outTradeSheetNo);
                    vipInfo.append("\n");
                }
                vipInfo.append("卡号:"+vipNo);
                vipInfo.append("\n");
                vipInfo.append("姓名:"+jsObj.getString("name"));
                vipInfo.append("\n");
                vipInfo.append("性别:"+jsObj.getString("sex"));
                vipInfo.append("\n");
                vipInfo.append("号码:"+jsObj.getString("mobile"));
                vipInfo.append("\n");
                vipInfo.append("生日:"+jsObj.getString("birthday"));
                vipInfo.append("\n");
                vipInfo.append("\n***充次情况***\n");
                // The service list is requested only when every field above was read; its entries
                // are appended after the text set below.
                getVipServiceList(vipNo);
            }catch (Exception ex){
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
            // The text is set even after a parse error, so it shows the fields read before the
            // failure.
            txVipInfo.setText(vipInfo.toString());
        }else{
            mApp.MessageBox(this, "提示",rtnMsg.getMsgInfo());
        }

        if(payAmount != 0.00) printInfo();
    }

    private void processServiceList(String msgInfo){
        AllposRtnMsg rtnMsg = new AllposRtnMsg(msgInfo,true);
        if(rtnMsg.isOk()){
            try {
                JSONArray jsArray = rtnMsg.getBizArray();
                for (int i=0;i<jsArray.length();i++){
                    JSONObject jsItem = jsArray.getJSONObject(i);
                    // Each service adds one entry; for example, openingBalance 10 and balance 7
                    // read as bought 10 times with 7 left, followed by the expiry time.
                    txVipInfo.append(jsItem.getString("name") + ","+jsItem.getString("buyTime")
                            +"购买" + jsItem.getLong("openingBalance") + "次\n当前剩余"
                            +jsItem.getLong("balance")+"次,有效期至"+jsItem.getString("expirationTime")+";\n");
                }
                // An empty array adds a line saying the member has no count records; a reply not
                // marked ok adds nothing.
                if(jsArray.length()>0) {
                    txVipInfo.append("\n");
                }else{
                    txVipInfo.append("当前会员无充次记录\n");
                }
            }catch (Exception ex){
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
        }
    }

    //*****************************************************
    //** 功能描述: 显示会员充值消费流水列表
    //*****************************************************
    private void showLastDoSheetList(){
        mApp.waitTips(this,"正在查询会员次卡信息,请稍候...");
        // Uses the vipNo from the last lookup. The reply is handled as type GETCONSUMELISTFORVIP.
        new AllposHttp(mApp,this).getServiceConsumelist(vipNo);
    }

    //*****************************************************
    //** 功能描述: 显示动态列表框
    //*****************************************************
    void showList(String title,final String[] items, final String [] itemids,final int type){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int which){
                switch (type){
                    case AllposContents.GETDOSHEETLIST:
                        // Picking an item only fills the trade number field; the undo still waits
                        // for the undo button, which reads this field.
                        edtDoPayId.setText(itemids[which]);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
