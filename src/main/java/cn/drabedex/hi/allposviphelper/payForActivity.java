/*
 * Runs a payment screen that takes a payment code from an on-screen keypad, a hardware keypad or a
 * barcode scan, and charges the amount passed in the launching intent. initParm reads payType,
 * payName and payAmount and picks the path. Member-card (VIP), BESTPAY, ALIPAY and WXPAY payments
 * go to AllposPayCenter with a fresh trade number, while any other type counts as auto-pay and
 * succeeds at once without a request. Replies arrive through doIt, which either prompts the member
 * to confirm, reports failure, or saves a sale record, optionally prints, returns result code 1
 * and finishes. Member payments still waiting for confirmation are kept in VipNotEndPaylist, so a
 * later opening of the screen can query them by their confirmation URL.
 */
package cn.drabedex.hi.allposviphelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.drabedex.hi.allposviphelper.AllposContents.PAYMENT;

import com.google.zxing.client.android.CaptureActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements AllposDoIt so that AllposPayCenter and AllposHttp can report replies to doIt. The
 * isPaying flag is set before each request and cleared in doIt, which keeps the pay buttons from
 * acting while a request is outstanding.
 */
public class payForActivity extends AppCompatActivity implements AllposDoIt{
    //录入数字按钮队列
    private StringBuffer numList=new StringBuffer();
    //最后被按下的按钮
    private Button curBtn=null;
    //金额
    private TextView txAmount=null;
    private TextView txName=null;
    private EditText etPayId=null;
    private boolean isVipPay=false;
    /**
     * Trade number of the payment in progress. doPayFor sets it to "M" plus a yyyyMMddHHmmss
     * timestamp, or doSelectNoPayList sets it to the key of the picked pending entry. doIt uses it
     * to file or fail the pending record.
     */
    private String lastOutTradeNo=null;
    /**
     * Confirmation URL, remembered once the cashier presses query. While it is non-null, doPayFor
     * reopens the confirmation prompt instead of starting a new payment.
     */
    private String lastCheckUrl =null;
    private Button btnPay=null;
    private String payType;
    private String payName;
    /**
     * payAmount is the amount charged and printed; lastPayAmount is the amount reported in the
     * result intent. Both start as the intent amount, and both take the amount of a picked pending
     * entry.
     */
    private double  payAmount;
    private double lastPayAmount;
    /**
     * True for any payType that is none of the four server-backed types; such payments need no
     * code and no network.
     */
    private boolean isAutoPay=false;
    /**
     * Set while a request is outstanding and cleared at the start of doIt; OnPayClicked ignores
     * clicks while it is set.
     */
    private boolean isPaying=false;
    private AllposSalesHelperApp mApp;
    private VipNotEndPaylist payList;

    /**
     * Pending payments keyed by trade number; each value is read for its url, payid and amount
     * entries.
     */
    HashMap<String, HashMap<String,String>> details = null;
    /**
     * processVipInfo sets these from the member-info reply. doIt declares locals with the same
     * names, so its result intent does not read these fields.
     */
    String vipNo="";
    String vipName="";
    private SoundPool soundPool;
    private int soundID;

    /**
     * Order matters: views must be bound before initParm writes to them, and payList must exist
     * before doNoPay loads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_for);
        mApp=(AllposSalesHelperApp)getApplication();
        txAmount=(TextView) findViewById(R.id.allpospayamount);
        etPayId=(EditText)findViewById(R.id.allpospayid);
        txName=(TextView)findViewById(R.id.payidforpay);
        btnPay=(Button)findViewById(R.id.allpospayok);
        payList= new VipNotEndPaylist(mApp,this);
        initSound();
        initParm();
        doNoPay();
    }

    /**
     * Runs once at start-up. For member payments it first checks for stored unconfirmed payments;
     * if any exist, the cashier is asked to query them and the pay button becomes a query button.
     * Auto-pay types pay immediately, and the other types wait for a code.
     */
    void doNoPay(){
        if(isVipPay&&payList.Load()>0){
            mApp.MessageBox(this, "提示", "本机还有不确定支付结果的支付!\n点[确定]按钮查询对应支付的支付结果", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    btnPay.setText("查询");
                    doSelectNoPayList();
                }
            }, "取消", null);
        }else if(isAutoPay){
            doPayFor();
        }
    }
    /**
     * Lets the cashier pick a stored pending payment to query. Four parallel arrays are filled in
     * the map's iteration order, so the index reported by a click selects the matching URL, trade
     * number, card number and amount. An empty map shows no dialog.
     */
    void doSelectNoPayList(){
        details=payList.getDetails();
        if(details.size() >=1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请选择查询支付结果的支付");

            String[] items = null;
            final String[] url=new String[details.size()];
            final String[] djno=new String[details.size()];
            final String[] payid=new String[details.size()];
            final String[] amount=new String[details.size()];
            items = new String[details.size()];
            Iterator<Map.Entry<String, HashMap<String, String>>> list = details.entrySet().iterator();
            int i=0;
            while (list.hasNext()) {
                Map.Entry<String, HashMap<String, String>> entry = list.next();
                System.out.println(entry.getKey());
                HashMap detail = entry.getValue();
                url[i]=detail.get("url").toString();
                djno[i]=entry.getKey().toString();
                payid[i]=String.valueOf(detail.get("payid"));
                amount[i]=String.valueOf(detail.get("amount"));
                items[i] = "单据号:" + entry.getKey().toString() + "\n会员卡号:" + detail.get("payid")+"\n支付金额:"+detail.get("amount");
                i++;
            }
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restores the picked payment's state so that the confirmation query and
                    // doIt's success path use its trade number, card number and amount. For
                    // example, a stored amount of 25.5 becomes both payAmount and the reported
                    // lastPayAmount.
                    lastOutTradeNo=djno[which];
                    etPayId.setText(payid[which]);
                    payAmount=lastPayAmount=Double.parseDouble(amount[which]);
                    txAmount.setText(mApp.toString(payAmount));
                    doConfirmPayed(url[which]);
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
    /**
     * Any payType other than VIP, BESTPAY, ALIPAY or WXPAY is auto-pay, so a cash type skips both
     * the code check and the network. A missing payType shows a message and finishes the screen;
     * doNoPay then does nothing, because both flags stay false.
     */
    void initParm(){
       Intent intent =getIntent();
       payType=intent.getStringExtra("payType");
       payName=intent.getStringExtra("payName");
       payAmount=intent.getDoubleExtra("payAmount",0);
       lastPayAmount=payAmount;
       if(payType==null){
           mApp.MessageBox(this,"提示","支付参数缺失,请重新打开支付窗口!");
           finish();
       }else{
           isAutoPay=!(AllposContents.PAYMENT.VIP.getPayMent().equals(payType)||
                AllposContents.PAYMENT.BESTPAY.getPayMent().equals(payType)||
                AllposContents.PAYMENT.ALIPAY.getPayMent().equals(payType)||
                AllposContents.PAYMENT.WXPAY.getPayMent().equals(payType));
           isVipPay=payType.equals(AllposContents.PAYMENT.VIP.getPayMent());
           setTitle(payName);
           txAmount.setText(mApp.toString(payAmount));
           if(isVipPay) {
               txName.setText("会员卡号");
           }
           etPayId.requestFocus();
       }
    }
    /**
     * Ignored while a request is outstanding, so back, pay and scan do nothing until doIt clears
     * isPaying.
     */
    public void OnPayClicked(View v) {
        if(!isPaying) {
            switch (v.getId()) {
                case R.id.allpospayback:
                    finish();
                    break;
                case R.id.allpospayok:
                    doPayFor();
                    break;
                case R.id.allpospayscan:
                    scanBarCode();
                    break;
            }
        }
    }
    private void scanBarCode()
    {
        // 扫码
        Intent intent = new Intent(this,CaptureActivity.class);
        startActivityForResult(intent, AllposContents.SCANBAROCDE);
    }

    /**
     * A scanned code is written into the payment-code field and paid at once. A cancelled scan
     * returns no data and does nothing. This path does not check isPaying.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data==null)//直接返回，没扫描代码
            return;
        switch (requestCode)
        {
            case AllposContents.SCANBAROCDE:
                String tmpStr = data.getStringExtra("Barcode");
                if(tmpStr!=null){
                    etPayId.setText(tmpStr);
                    doPayFor();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Starts a payment, or re-asks for confirmation of one already awaiting it. A non-auto payment
     * needs a non-empty code. isPaying is set before the request goes out and is cleared when doIt
     * receives the reply.
     */
    void doPayFor(){
        if(lastCheckUrl!=null){
            doConfirmPayed("");
        }else {
            String payId = etPayId.getText().toString();
            if (payId.length() < 1 && !isAutoPay) {
                mApp.MessageBox(this, "提示", "请先输入或扫描付款码!");
            } else {
                isPaying = true;
                mApp.waitTips(this, "正在提交支付请求,请稍候...");
                lastOutTradeNo = "M" + mApp.getSysDate("yyyyMMddHHmmss");
                if (isVipPay) {
                    new AllposPayCenter(mApp, this, this).vipPay(payId, payAmount, payAmount, lastOutTradeNo);
                } else if (isAutoPay) {
                    // Auto-pay contacts no server. It calls doIt directly as a successful reply
                    // with empty data, which takes the save-and-return path.
                    doIt(1998, true, "");
                } else {
                    new AllposPayCenter(mApp, this, this).allposPay(payAmount, payId, payType, lastOutTradeNo);
                }
            }
        }
    }
    /**
     * Maps each on-screen keypad button to a character for inputNum: btn_d deletes and btn_t adds
     * a decimal point. For any other view the method returns after the click sound.
     */
    public void OnClicked(View v){
        playSound();
        String num=null;
        switch(v.getId()){
            case R.id.btn_0:
                num="0";break;
            case R.id.btn_1:
                num="1";break;
            case R.id.btn_2:
                num="2";break;
            case R.id.btn_3:
                num="3";break;
            case R.id.btn_4:
                num="4";break;
            case R.id.btn_5:
                num="5";break;
            case R.id.btn_6:
                num="6";break;
            case R.id.btn_7:
                num="7";break;
            case R.id.btn_8:
                num="8";break;
            case R.id.btn_9:
                num="9";break;
            case R.id.btn_d:
                num="del";break;
            case R.id.btn_t:
                num=".";break;
            default:
                return ;
        }
        inputNum(num);
    }
    /**
     * A point is refused when the text is empty or already has one, so typing ., 1, ., 5, . gives
     * 1.5. Delete on empty text does nothing.
     */
    void inputNum(String num){
        if(num.equals("del")){
            if(numList.length()>0){
                numList.deleteCharAt(numList.length()-1);
            }
        }else{
            if(num.equals(".")){
                if(numList.indexOf(".")!=-1){
                    return;
                }
                if(numList.length()<=0){
                    return;
                }
            }
            numList.append(num);
        }
        String showNum=numList.toString();
        if(showNum.length()<1){
            showNum="";
        }
        etPayId.setText(showNum);
    }
    /**
     * Releases the on-screen button that onKeyDown left pressed, so the button looks held only
     * while the hardware key is down.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(event.getRepeatCount()==0) {
            if (curBtn != null) {
                curBtn.setPressed(false);
                curBtn = null;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Lets a hardware keypad drive the same input as the on-screen one. Only the first event of a
     * press counts, so auto-repeat does not enter a digit twice. The matching digit button stays
     * pressed until onKeyUp, while delete and period have no button to light. The event still goes
     * to super, so back and other keys keep working.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int[] btnList={R.id.btn_0,R.id.btn_1,R.id.btn_2,
                R.id.btn_3,
                R.id.btn_4,
                R.id.btn_5,
                R.id.btn_6,
                R.id.btn_7,
                R.id.btn_8,
                R.id.btn_9};
        Button btn = null;
        if(event.getRepeatCount()==0) {
            playSound();
            // KEYCODE_0 to KEYCODE_9 are consecutive, so the offset picks btn_0 to btn_9 and the digit.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                btn = (Button) findViewById(btnList[keyCode - KeyEvent.KEYCODE_0]);
                inputNum("" + (keyCode - KeyEvent.KEYCODE_0));
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                inputNum("del");
            } else if (keyCode == KeyEvent.KEYCODE_PERIOD) {
                inputNum(".");
            }
            if (btn != null) {
                btn.setPressed(true);
                btn.setPressed(false);
            }
            if (btn != null) {
                btn.setPressed(true);
                curBtn = btn;
            }

            mApp.debugError("键被按下:" + keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * SoundPool.Builder needs API 21, hence the check. On older devices no pool is created and
     * soundID stays 0.
     */
    @SuppressLint("NewApi")
    private void initSound() {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                soundPool = new SoundPool.Builder().build();
                soundID = soundPool.load(this, R.raw.btnclicked2, 1);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Plays the click only for a positive soundID, so it stays silent below API 21, where soundID
     * is still 0.
     */
    private void playSound(){
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                if (soundID > 0) {
                    soundPool.play(soundID, 0.1f, 0.5f, 0, 1, 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The share menu item only closes the screen; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        int id = item.getItemId();

        if(id==R.id.menu_share){
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the wait-for-member prompt. A non-empty url is a new confirmation URL and becomes
     * lastCheckUrl when query is pressed. An empty one means "ask again" and reuses lastCheckUrl;
     * if none is stored, pressing query does nothing. The query goes through AllposHttp, and its
     * reply reaches doIt.
     */
    public void doConfirmPayed(final String url){
        String title="请通知会员进行支付确认,会员确认后再点[查询确认结果]按钮";
        if(url==null||url.length()<1){
            title="会员尚未授权本次支付,请再次通知会员进行支付确认!";
        }
        // Clears any wait tip left from the request before the prompt appears.
        mApp.waitTips(this, "");
        mApp.MessageBox(this, "等待支付确认", title, "查询确认结果", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(url!=null&&url.length()>=1){
                    lastCheckUrl=url;
                }else if(lastCheckUrl==null){
                    return;
                }
                mApp.waitTips(payForActivity.this, "正在查询会员确认状态,请稍候...");
                new AllposHttp(mApp,payForActivity.this).getVipPayResult(lastCheckUrl);
            }
        }, "取消", null);
    }
    /**
     * Single callback for every reply. isOk false means the request failed. isOk true with an
     * error message on a non-auto payment means refused or still pending. Otherwise the payment
     * succeeded: a sale record is saved, a receipt is optionally printed, result code 1 is
     * returned and the screen finishes.
     */
    @Override
    public void doIt(int type, boolean isOk, String data) {
        AllposRtnMsg rtnMsg=new AllposRtnMsg(data,false);
        JSONObject jsObj;
        // These locals hide the fields of the same names, so the result intent carries only what
        // this method sets.
        String vipNo="";
        String vipName="";
        String sheetNo="";
        String payId;
        // Cleared first, so the buttons work again whatever the reply is.
        isPaying=false;
        // On a successful confirmation query the wait tip is cleared later, in the success
        // branch or by doConfirmPayed.
        if(AllposContents.GETVIPPAYRESULT != type||!isOk) {
            mApp.waitTips(this, "");
        }
        // GETVIPINFO is the member-info reply requested by printSheet. It only prints and changes no
        // payment state.
        if(AllposContents.GETVIPINFO==type){
            processVipInfo(data);
            return;
        }
        if(isOk) {
            if ((!isAutoPay) && !rtnMsg.isOk()) {
                if(isVipPay){
                    jsObj=rtnMsg.getBiz();
                    if(jsObj==null){
                        mApp.MessageBox(this, "支付异常", rtnMsg.getMsgInfo());
                    }else {
                        try {
                            // Code 201 means the member has not confirmed yet. An ALLPOSVIPPAY reply stores
                            // the pending payment with its confirmation URL. A GETVIPPAYRESULT re-query
                            // prompts again with an empty URL, so the stored URL is reused.
                            if (jsObj.getInt("code") == 201) {
                                mApp.debugError("查询方式:"+type);
                                if(AllposContents.ALLPOSVIPPAY==type){
                                    if(lastOutTradeNo!=null) {
                                        // Stores the pending payment so that doNoPay can offer it
                                        // for querying when the screen is opened again.
                                        payList.add(lastOutTradeNo, etPayId.getText().toString(), payAmount, jsObj.getString("data"));
                                        doConfirmPayed(jsObj.getString("data"));
                                        btnPay.setText("查询");
                                    }else{
                                        mApp.MessageBox(this, "提示", "获取原外部单据号发生异常!");
                                    }
                                }else if(AllposContents.GETVIPPAYRESULT==type){
                                    doConfirmPayed("");
                                }
                            } else {
                                mApp.MessageBox(this, "会员卡支付异常2", data);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            mApp.MessageBox(this, "会员卡支付异常1", ex.getMessage());
                        }
                    }
                }else{
                    mApp.MessageBox(this, "支付异常", rtnMsg.getMsgInfo());
                }
            } else {
                // Success path. jsObj is the reply's business object and is absent for auto-pay.
                payId = etPayId.getText().toString();
                vipNo = "";
                vipName = "";
                jsObj = rtnMsg.getBiz();
                if (AllposContents.GETVIPPAYRESULT == type && isOk) {
                    mApp.waitTips(this, "");
                }
                // Without a business object only auto-pay saves a record; a non-auto reply without
                // one skips saving but still returns success.
                if (isAutoPay||jsObj!=null) {
                    DbService db = new DbService(this);
                    try {
                        String outTradeNo = "";
                        String outTrandeTime="";
                        if(isAutoPay){
                            outTradeNo= AllposContents.SHEETTYPE.SALE.getNewSheetNo(mApp);
                        }else{
                            outTradeNo = jsObj.getString("outTradeNo");
                            mApp.debugError("收到的单据支付信息:"+data);
                            mApp.debugError("单号:"+outTradeNo);
                        }
                        // For member payments the pending record is marked paid. getString throws
                        // if tradeTime is missing, which skips payOk and lands in the catch below.
                        if(payType.equals(PAYMENT.VIP.getPayMent())){
                            outTrandeTime = jsObj.getString("tradeTime");
                            payList.payOk(outTradeNo);
                        }
                        // Every branch ends with the device clock as the trade time. Member and
                        // auto payments keep their own type, with cash as the auto-pay fallback.
                        if(isAutoPay||isVipPay){
                            if(isAutoPay) {
                                if(payType==null) {
                                    payType = PAYMENT.CASH.getPayMent();
                                    payName = PAYMENT.CASH.getPayMentName();
                                }
                            }else{
                                payType = PAYMENT.VIP.getPayMent();
                                payName = PAYMENT.VIP.getPayMentName();
                            }
                            outTrandeTime = mApp.getSysDate("yyyy-MM-dd HH:mm:ss");
                            if(isVipPay){
                                vipNo=jsObj.getString("code");
                                vipName=jsObj.getString("name");
                            }
                        }else {
                            outTrandeTime = mApp.getSysDate("yyyy-MM-dd HH:mm:ss");
                            // Wallet payments take their type from the reply: method 0 is WXPAY, 1
                            // is ALIPAY, 2 is BESTPAY, and anything else is OTHER. For example, a
                            // WXPAY screen paid with an ALIPAY code returns ALIPAY.
                            switch (jsObj.getInt("method")){
                                case 0:
                                    payType=PAYMENT.WXPAY.getPayMent();
                                    payName=PAYMENT.WXPAY.getPayMentName();break;
                                case 1:
                                    payType=PAYMENT.ALIPAY.getPayMent();
                                    payName=PAYMENT.ALIPAY.getPayMentName();break;
                                case 2:
                                    payType=PAYMENT.BESTPAY.getPayMent();
                                    payName=PAYMENT.BESTPAY.getPayMentName();break;
                                default:
                                    payType=PAYMENT.OTHER.getPayMent();
                                    payName=PAYMENT.OTHER.getPayMentName();
                                    break;
                            }
                        }
                        // Builds and saves a finished sale sheet holding this one payment; its
                        // number goes back to the caller as sheetNo. A failed save raises an
                        // exception, so the message below appears.
                        SheetPayInfo sheetPayInfo = new SheetPayInfo(mApp,db,AllposContents.SHEETTYPE.SALE.getSheetType());
                        sheetNo = sheetPayInfo.getSheetNo();
                        sheetPayInfo.add(payAmount, payType, payName, payId, payAmount, outTrandeTime, outTradeNo, "");
                        sheetPayInfo.finished();
                        if (!sheetPayInfo.save()) throw new Exception(sheetPayInfo.getErrorText());
                    }catch (Exception e){
                        e.printStackTrace();
                        // The payment went through; the message outlives this closing window.
                        mApp.showMessage(this, "收款成功,但本机保存收款记录失败:" + e.getMessage());
                    }finally {
                        try {
                            if (db != null) {db.close();}
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // When fast printing is on, a receipt is printed; member payments first fetch
                // member info through printSheet.
                if(mApp.isFastPayPrint()){
                    printSheet("");
                }
                Intent intent =new Intent();
                intent.putExtra("payType",payType);
                intent.putExtra("vipNo",vipNo);
                intent.putExtra("vipName",vipName);
                intent.putExtra("payAmount",lastPayAmount);
                intent.putExtra("sheetNo",sheetNo);
                // For auto-pay the reply data is empty and getBiz() has nothing to send, so
                // payInfo is sent only for the other types, when the reply carries it.
                if(!isAutoPay && jsObj!=null) {
                    intent.putExtra("payInfo", rtnMsg.getBiz().toString());
                }
                // Result code 1 tells the caller the payment succeeded. The amount returned is the
                // one paid: the screen's, or the picked pending entry's.
                setResult(1,intent);
                finish();
            }
        }else{
            // On a failed confirmation query, the pending record for this trade number is marked
            // failed.
            if(AllposContents.GETVIPPAYRESULT == type&&lastOutTradeNo!=null) {
                payList.payErr(lastOutTradeNo);
            }
            // Shows the server's message when the reply parses, otherwise the raw reply data.
            if(rtnMsg.isOk()){
                mApp.MessageBox(this,"支付失败",rtnMsg.getMsgInfo());
            }else{
                mApp.MessageBox(this,"支付失败",data);
            }
        }
    }

    /**
     * Formats the member-info reply for the receipt and prints it through printSheet. With
     * payAmount 0 it prints the stored balance; otherwise it prints the charge and the balance
     * after it, so a charge of 30 shows as 本次扣款:30.0. A missing key throws and shows an
     * incomplete-data message instead of printing.
     */
    private void processVipInfo(String info){
        AllposRtnMsg rtnMsg=new AllposRtnMsg(info,false);
        JSONObject jsObj;
        StringBuffer vipInfo=new StringBuffer();
        if(rtnMsg.isOk()) {
            try {
                jsObj=rtnMsg.getBiz();
                vipNo=jsObj.getString("code");
                vipName=jsObj.getString("name");
                vipInfo.append("  卡号:" + vipNo);
                vipInfo.append("\n");
                vipInfo.append("  姓名:" + vipName);
                vipInfo.append("\n");
                vipInfo.append("  性别:" + jsObj.getString("sex"));
                vipInfo.append("\n");
                vipInfo.append("  号码:" + jsObj.getString("mobile"));
                vipInfo.append("\n");
                if(payAmount==0) {
                    vipInfo.append("  储值:" + jsObj.getString("balance"));
                    vipInfo.append("\n");
                }else {
                    vipInfo.append("  本次扣款:"+payAmount);
                    vipInfo.append("\n");
                    vipInfo.append("  消费后余额:" + mApp.toDouble(jsObj.getString("balance")));
                    vipInfo.append("\n");
                }
                vipInfo.append("  积分:" + jsObj.getString("points"));
                vipInfo.append("\n");
                vipInfo.append("  等级:" + jsObj.getString("level"));
                vipInfo.append("\n");
                printSheet(vipInfo.toString());
            }catch (Exception ex){
                ex.printStackTrace();
                mApp.MessageBox(this,"查询数据不完整",ex.getMessage());
            }
        }else{
            mApp.MessageBox(payForActivity.this,"提示",rtnMsg.getMsgInfo());
        }
    }
    /**
     * For VIP with no text yet, this first fetches member info. The GETVIPINFO reply comes back through
     * processVipInfo, which calls this again with the text.
     */
    private void printSheet(String vipInfo){
        StringBuffer data=new StringBuffer();
        if(isVipPay) {
            if(vipInfo.length() < 1) {
                String payId=etPayId.getText().toString();
                mApp.waitTips(this, "正在查询会员信息,请稍候...");
                new AllposHttp(mApp,this).getVipInfo(payId);
                return;
            }
            data.append(vipInfo);
        }else{
            data.append("收款方式:"+payName);
            data.append("\n收款金额:"+mApp.toString(payAmount));
        }
        // Prints to the printer named and addressed in the app settings.
        PrintData printData=new PrintData(this,mApp.getPrinterName(),mApp.getPrinterAddress(),null);
        printData.printSheet(mApp,"收款单",data.toString());
    }
}
