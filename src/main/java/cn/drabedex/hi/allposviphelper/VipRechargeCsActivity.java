/*
 * Lets a cashier top up a member's count card. The member is looked up by a typed or scanned card
 * number, a payment method and a recharge item are picked from server lists, and the recharge is
 * sent for the quantity times the item price. Server calls go through AllposHttp, and each reply
 * comes back through doIt, which passes it to the parser for its request type. The replies fill
 * vipNo, payMentId, rechargeRuleId and itemPrice, and doVipIntegral checks that the member,
 * payment method and recharge item are set before it will submit. With the collect-payment box
 * ticked, payForActivity runs first and its result sends the recharge; a successful recharge is
 * printed, stored locally, and the screen is reset.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AllposDoIt so that each AllposHttp request made here hands its reply back to doIt
 * along with the request type.
 */
public class VipRechargeCsActivity extends AppCompatActivity implements AllposDoIt {

    private AllposSalesHelperApp mApp;
    private StringBuffer numList = new StringBuffer();
    private Button curBtn = null;
    private EditText  etPayId = null;
    private TextView txVipInfo = null ;
    /**
     * Quantity of the pending recharge; resetSheet and a fresh lookup set it back to 1.
     */
    private long payQty = 0;
    /**
     * Total to charge, derived in doVipIntegral as payQty times itemPrice and read later by
     * printSheet and saveSheet.
     */
    private double payMoney = 0;
    /**
     * Null before the first lookup and empty after resetSheet; doVipIntegral refuses to submit in
     * both cases.
     */
    private String vipNo = null;
    private EditText  etPoints = null;
    private String rechargeRuleId = ""; //充值次卡项目;
    private String  payMentId = "";     //充值付款方式;

    private TextView txRules = null;
    private EditText edtPayment = null;
    private EditText edtRechargeQty = null;
    private CheckBox ckUseAutoPay = null;
    /**
     * Unit price of the chosen recharge item, parsed from the price string in showList.
     */
    private double itemPrice = 0;
    /**
     * A new number is taken in vipRechareCs on each submission; processVipInfo shows it above the
     * member details when it is non-empty.
     */
    private String sheetNo;


    private SoundPool soundPool;
    private int soundID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_recharge_cs);
        mApp = (AllposSalesHelperApp) getApplication();

        etPayId = (EditText) findViewById(R.id.allpospayid);
        txVipInfo = (TextView) findViewById(R.id.vipinfolist);
        etPoints =  (EditText) findViewById(R.id.allpospayamount);
        txRules = (TextView) findViewById(R.id.info_ruletips);
        edtPayment = (EditText) findViewById(R.id.edt_paymentway);
        edtRechargeQty = (EditText) findViewById(R.id.edt_allpospayamount);
        ckUseAutoPay = (CheckBox)findViewById(R.id.use_autopay);
        txVipInfo.setMovementMethod(ScrollingMovementMethod.getInstance());

        this.setTitle("会员充次");
    }



    /**
     * Routes each button by its view id. The two list buttons only start a request; the chosen
     * value is stored later in showList, after the reply passes through doIt and processList.
     */
    public void OnPayClicked(View v){
        switch(v.getId()){
            case R.id.allposviprechargecs:
                doVipIntegral();
                break;
            case R.id.btn_paymentway:
                mApp.waitTips(this, "正在查询支付方式信息,请稍候...");
                new AllposHttp(mApp, this).getPayments();
                break;
            case R.id.btn_rechargerule:
                mApp.waitTips(this, "正在获取充次服务信息,请稍候...");
                new AllposHttp(mApp, this).getRechargeServicelist();
                break;
            case R.id.allpospayok:
                mApp.hideIM(etPayId);
                // A fresh lookup resets quantity and amount, so values from an earlier recharge
                // don't carry over.
                payQty = 1;
                payMoney = 0;
                doSearchVip();
                break;
            case R.id.allpospayback:
                finish();
                break;
            case R.id.allpospayscan:
                scanBarCode();
                break;
            default:
                break;
        }
    }



    /**
     * Checks member, quantity, payment method and recharge item in that order, and stops at the
     * first missing one with a message.
     */
    private void doVipIntegral(){

        if (vipNo==null||vipNo.length()<1){
            mApp.showMessage(this,"请先查询会员信息!");
            return;
        }

        long qty = mApp.toLong(edtRechargeQty.getText().toString());
        // Zero and negative quantities are refused here.
        if (qty<1){
            mApp.showMessage(this,"请输入有效的充值数量!");
            return;
        }

        if (payMentId ==null || payMentId.length()<1){
            mApp.showMessage(this,"请先选择有效的支付方式!");
            return;
        }

        if (rechargeRuleId==null||rechargeRuleId.length()<1){
            mApp.showMessage(this,"请先选择充次项目!");
            return;
        }

        payQty = qty;
        // For example, a quantity of 3 at an item price of 25.0 gives 75.0.
        payMoney = payQty * itemPrice;

        // With 收款 ticked the money is collected first; onActivityResult then sends the recharge.
        if (ckUseAutoPay.isChecked()) doPay(payMentId, edtPayment.getText().toString(), payMoney);
        else vipRechareCs();
    }

    /**
     * Opens the payment screen with the method code, the name shown for it and the amount; its
     * result returns to onActivityResult under PAYFOR.
     */
    private  void doPay(String payType,String payName,double payMoney){
        Intent intent = new Intent(this, payForActivity.class);
        intent.putExtra("payType", payType);
        intent.putExtra("payName", payName);
        intent.putExtra("payAmount", payMoney);
        startActivityForResult(intent, AllposContents.PAYFOR);
    }

    /**
     * Takes a new OTHER-type sheet number on each call and sends it with the member, quantity,
     * unit price, total, payment code and item id; the reply arrives in doIt as ALLPOSRECHARE.
     */
    private void vipRechareCs(){
        mApp.waitTips(VipRechargeCsActivity.this, "正在提交次卡充值请求,请稍候...");
        sheetNo = AllposContents.SHEETTYPE.OTHER.getNewSheetNo(mApp);
        new AllposHttp(mApp, this).vipRechargeCs(vipNo,payQty,itemPrice,payMoney,sheetNo, payMentId, rechargeRuleId);
    }

    /**
     * Prints whatever member text is on screen, and refuses with a message when nothing has been
     * looked up yet.
     */
    private void printVipInfo(){
        String data = txVipInfo.getText().toString();
        if (data==null||data.length()<1){
            mApp.MessageBox(this, "提示", "请先查询会员信息!");
            return;
        }
        PrintData printData = new PrintData(this, mApp.getPrinterName(), mApp.getPrinterAddress(), null);
        printData.printSheet(mApp, "会员信息", data);
    }

    /**
     * Sends the typed or scanned card number to getVipInfo; the reply returns through doIt as
     * GETVIPINFO.
     */
    private void doSearchVip(){
        String tmp = etPayId.getText().toString();

        if (tmp.length()<1){
            mApp.MessageBox(VipRechargeCsActivity.this, "提示", "请先输入会员卡号或扫描会员卡!");
            return;
        }

        mApp.waitTips(VipRechargeCsActivity.this, "正在查询会员信息,请稍候...");

        new AllposHttp(mApp, this).getVipInfo(tmp);
    }



    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        String tmpStr;
        // A null returned intent skips both cases, so nothing is sent or looked up.
        if (data!=null) {
            switch (requestCode) {
                case AllposContents.PAYFOR:
                    // Only result code 1 sends the recharge; any other code leaves it unsent.
                    if (resultCode == 1) {
                        sheetNo = data.getStringExtra("sheetNo");
                        vipRechareCs();
                    }
                    break;
                //after scan
                case AllposContents.SCANBAROCDE:
                    tmpStr = data.getStringExtra("Barcode");
                    // A null barcode extra skips the lookup and leaves the card field as it was.
                    if (tmpStr != null) {
                        etPayId.setText(tmpStr);
                        doSearchVip();

                    }
                    break;
            }
        }

    }

    /**
     * Passes a sale to AllposPayCenter with this activity as both context and callback.
     */
    private void posSales(String sheetNo,String vipNo,String vipName,String payType,double amount){
        new AllposPayCenter(mApp,this,this).posSales("A",vipNo,vipName,payType,amount,sheetNo);
    }

    private void scanBarCode() {
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, AllposContents.SCANBAROCDE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item){
        boolean bAction =false;
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Only menu_share is handled here, by closing the screen; every other item goes to the
        // superclass.
        if (item.getItemId()==R.id.menu_share){
            bAction = true;
            finish();
        }

        if (!bAction) {
            bAction = super.onOptionsItemSelected(item);
        }
        return bAction;
    }

    /**
     * Clears every value doVipIntegral checks, so the next recharge needs a fresh lookup and fresh
     * choices; the quantity returns to 1 in both the field and the edit text.
     */
    private void resetSheet(){
        sheetNo = "";
        vipNo = "";
        payMentId = "";
        rechargeRuleId = "";
        itemPrice = 0;
        payQty = 1;
        etPayId.setText("");
        txVipInfo.setText("");
        txRules.setText("");
        edtPayment.setText("");
        edtRechargeQty.setText("1");
    }

    @Override
    public void doIt(int type, boolean isOk, String data) {
        // A null reply is ignored. When isOk is false the raw data is shown; when the reply's
        // message is not ok, its text is shown; otherwise the type picks the handler.
        if (data==null) return;
        AllposRtnMsg rtnMsg = new AllposRtnMsg(data, false);
        mApp.waitTips(VipRechargeCsActivity.this, "");
        if (isOk){
            if (rtnMsg.isOk()){
                switch (type){
                    case AllposContents.GETRECHARESERVICELISTFORVIP:  //会员充次记录
                        processServiceList(data);
                        break;
                    case AllposContents.GETRECHARESERVICELIST: //充次规则

                        processList("请选择充值项目", data, AllposContents.GETRECHARESERVICELIST);
                        break;
                    case AllposContents.GETPAYMENTS: //付款方式;
                        processList("请选择充值付款方式", data, AllposContents.GETPAYMENTS);
                        break;
                    case AllposContents.GETVIPINFO:  //查询会员
                        etPayId.setText("");
                        processVipInfo(data);
                        break;
                    case AllposContents.ALLPOSRECHARE: //会员充次
                    {
                        // Printing and saving must run before resetSheet, because both read
                        // sheetNo, vipNo, payQty, payMoney and the chosen item text that
                        // resetSheet clears.
                        printSheet();
                        saveSheet();
                        resetSheet();
                        mApp.MessageBox(this,"提示", "次卡充值成功!");
                    }
                    	break;
                }
            }else{
                mApp.MessageBox(this,"查询异常",rtnMsg.getMsgInfo());
            }
        }else{
            mApp.MessageBox(this,"查询失败",data );
        }

    }

    /**
     * Appends each of the member's recharge records to the text already on screen, so it relies on
     * processVipInfo having set that text first.
     */
    private void processServiceList(String info){
        AllposRtnMsg rtnMsg = new AllposRtnMsg(info, true);
        if (rtnMsg.isOk()){
            try {
                JSONArray jsArray = rtnMsg.getBizArray();
                JSONObject jsItem;
                for (int i = 0; i < jsArray.length(); i++) {
                    jsItem = jsArray.getJSONObject(i);
                    // Each record becomes two lines: item name, purchase time and count bought,
                    // then the count left and the expiry time.
                    txVipInfo.append(jsItem.getString("name")+","+jsItem.getString("buyTime")+"购买"+
                            jsItem.getLong("openingBalance")+"次\n当前剩余"+
                            jsItem.getLong("balance")+"次,有效期至"+
                            jsItem.getString("expirationTime")+";\n");
                }
                // An empty record array adds a no-records line instead of the blank separator.
                if (jsArray.length()>0){
                    txVipInfo.append("\n");
                }else{
                    txVipInfo.append("当前会员无充次记录\n");
                }
            }catch (Exception ex){
                // A record missing a field stops the loop; any lines already appended stay on
                // screen.
                ex.printStackTrace();
            }
        }
    }

    private void processVipInfo(String info){
        AllposRtnMsg rtnMsg = new AllposRtnMsg(info, false);
        StringBuffer vipInfo = new StringBuffer();
        if (rtnMsg.isOk()){
            try {
                JSONObject jsObj = rtnMsg.getBiz();
                // vipNo is set before the other fields are read, so it stays set even when a later
                // field is missing.
                vipNo = jsObj.getString("code");
                if (sheetNo!=null&&sheetNo.length()>0){
                    vipInfo.append("交易流水号:" + sheetNo);
                    vipInfo.append("\n");
                }
                vipInfo.append("  卡号:" + vipNo);
                vipInfo.append("\n");
                vipInfo.append("  姓名:" + jsObj.getString("name"));
                vipInfo.append("\n");
                vipInfo.append("  性别:" + jsObj.getString("sex"));
                vipInfo.append("\n");
                vipInfo.append("  号码:" + jsObj.getString("mobile"));
                vipInfo.append("\n");
                vipInfo.append("  积分:" + jsObj.getString("points"));
                vipInfo.append("\n");
                vipInfo.append("  等级:" + jsObj.getString("level"));
                vipInfo.append("\n");
                vipInfo.append("  生日:" + jsObj.getString("birthday"));
                vipInfo.append("\n");
                vipInfo.append("\n***充次情况***\n");
                // The GETRECHARESERVICELISTFORVIP reply appends its lines to txVipInfo, so this text must already be in
                // place when the reply arrives. setText below replaces anything appended earlier.
                getVipServiceList(vipNo);

            }catch (Exception ex){
                // A missing field skips getVipServiceList and shows the error, yet the setText
                // below still shows the lines built so far.
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
            txVipInfo.setText(vipInfo.toString());
        }else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo());
        }
    }

    private void processList(String title, String info, int type)
    {
        // These three lists are index-aligned. Entry i of each describes the same item, and
        // showList looks them up by the chosen index. For GETRECHARESERVICELIST, datas holds the price;
        // for GETPAYMENTS, it holds the code again.
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> datas = new ArrayList<String>();

        try
        {
            // Reads the raw reply here: only msg.flag 0 builds the list, and any other flag shows
            // the top-level message instead.
            JSONObject jsObj = new JSONObject(info);
            JSONObject jsMsg = jsObj.getJSONObject("msg");
            int flag = jsMsg.getInt("flag");
            if (flag == 0)
            {
                JSONArray jsArray;
                JSONObject jsItem;
                jsArray = jsObj.getJSONArray("biz");
                switch (type)
                {
                    case AllposContents.GETRECHARESERVICELIST: //充次服务
                        for (int i = 0; i < jsArray.length(); i++) {
                            jsItem = jsArray.getJSONObject(i);
                            ids.add(jsItem.getString("id"));
                            datas.add(jsItem.getString("price"));
                            names.add("项目:"+jsItem.getString("name")+" "+jsItem.getString("number")+ "次卡,单价"+jsItem.getString("price")+"\n"+
                                    "有效期:"+jsItem.getString("expirationMonth")+"个月\n******************");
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
                }
                // Every loop step adds one entry to each list, so sizing all three arrays by
                // ids.size() keeps them aligned; an empty biz array gives an empty dialog.
                String[] nlist = new String[ids.size()];
                names.toArray(nlist);
                String[] dlist = new String[ids.size()];
                ids.toArray(dlist);
                String[] plist = new String[ids.size()];
                datas.toArray(plist);
                showList(title, nlist, dlist,plist,type);
            } else
            {
                mApp.MessageBox(this, "获取失败", jsObj.getString("message"));
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Nothing starts checked (-1). Picking an entry stores its id and shown text for the given
     * type, then closes the dialog at once.
     */
    void showList(String title, final String[] items, final  String[] itemids, final String[] data, final int type)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items,-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { //which为选择的序号
                switch(type){

                    case AllposContents.GETRECHARESERVICELIST: //充值次卡项目
                        rechargeRuleId = itemids[which];
                        txRules.setText(items[which]);
                        // This price becomes the itemPrice that doVipIntegral multiplies by the
                        // quantity.
                        itemPrice = mApp.toDouble(data[which]);
                        break;
                    case AllposContents.GETPAYMENTS: //付款方式

                        payMentId = itemids[which];
                        edtPayment.setText(items[which]);
                        break;

                }
                dialog.dismiss();
            } }).show();
    }

    /**
     * Copies the recharge values into locals first, then runs the member lookup again with vipNo
     * so the screen can show the member's updated state.
     */
    private void saveSheet(){
        String payId = payMentId;
        String payName = edtPayment.getText().toString();
        String fromVipId = vipNo;
        double excPayMoney = payMoney;

        String rules = txRules.getText().toString();
        String excId = sheetNo;

        etPayId.setText(vipNo);
        doSearchVip();

        try {
            // For example, a chosen item text X becomes "充次:X"; with no item text the label is
            // just "充次".
            if (rules!=null&&rules.length()>=1){
                rules="充次:"+rules;
            }else{
                rules="充次";
            }
            try {
                DbService db = new DbService(this);
                // Writes one payment line under the SALE sheet type, carrying the amount, payment
                // code and name, member, sheet number and label; finished runs before save.
                SheetPayInfo sheetPayInfo = new SheetPayInfo(mApp,db, AllposContents.SHEETTYPE.SALE.getSheetType());
                String orderTime = mApp.getSysDate("yyyy-MM-dd HH:mm:ss");
                sheetPayInfo.add(payMoney,payId,payName,fromVipId,
                        excPayMoney,orderTime,excId,rules);
                sheetPayInfo.finished();
                boolean saved = sheetPayInfo.save();
                db.close();
                // A failed save becomes an exception, so the catch below reports that the recharge
                // succeeded but the local record was not stored.
                if (!saved) throw new Exception(sheetPayInfo.getErrorText());
            }catch(Exception ex){
                ex.printStackTrace();
                mApp.MessageBox(this, "提示", "充次成功,但本机保存充次记录失败:" + ex.getMessage());
            }
        }catch (Exception ex){
            ex.printStackTrace();
            mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
        }
    }

    private void  printInfo(){
        printInfo("会员信息",txVipInfo.getText().toString());
    }

    /**
     * Sends the title and text to the configured printer by name and address.
     */
    private void printInfo(String title,String data){
        PrintData printData = new PrintData(this,mApp.getPrinterName(),mApp.getPrinterAddress(),null);
        printData.printSheet(mApp,title,data);
    }

    private void printSheet(){
        // Builds the receipt from the sheet number, card, quantity and formatted amount, followed
        // by the chosen item text, one value per line.
        String data = "单号:"+sheetNo+
                "\n卡号:"+vipNo+
                "\n数量:"+payQty +
                "\n金额:"+ mApp.toString(payMoney)+"\n"+
                txRules.getText().toString();
        printInfo("会员次卡充值",data);
    }

    /**
     * Asks for this member's recharge records; the reply returns as GETRECHARESERVICELISTFORVIP
     * and processServiceList appends it.
     */
    private void  getVipServiceList(String vipNo){
        mApp.waitTips(VipRechargeCsActivity.this, "正在查询会员次卡信息,请稍候...");
        new AllposHttp(mApp, this).getRechargeServicelist(vipNo);
    }
}
