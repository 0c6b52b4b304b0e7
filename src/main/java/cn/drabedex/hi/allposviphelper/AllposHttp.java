/*
 * Sends signed requests to a membership and payment backend over OkHttp and hands each reply to an
 * AllposDoIt listener on the thread that created the instance. Each public operation stores a type
 * code in mType, builds the URL and usually a JSON body, and computes a signature with the
 * DigestTool. It then calls getUrl, postUrl, postUrl2 or putUrl, which build a new client for each
 * call and enqueue the request with this object as its callback. onFailure and onResponse turn the
 * outcome into a success flag and a text, and doIt posts these to the handler, which calls the
 * listener with mType and mIsSuccessed as they stand when the message is handled. Because those
 * two values are shared fields, each instance should carry one request at a time: starting another
 * before the earlier reply is delivered changes the type the listener receives.
 */
package cn.drabedex.hi.allposviphelper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The instance is its own OkHttp callback, so every request it enqueues reports back to onFailure
 * or onResponse here, on an OkHttp worker thread.
 */
public class AllposHttp implements okhttp3.Callback {
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs AllposHttp. That thread must have a Looper, and the listener calls run there
     * rather than on OkHttp threads.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The type and the success flag are read from the fields when the message is handled,
            // not from msg.what; only the text travels inside the message.
            mDoIt.doIt(mType,mIsSuccessed,(String)msg.obj);
        }
    };
    /**
     * Media type used for every JSON request body built in this class.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    AllposSalesHelperApp mApp;
    /**
     * Sent as the Api-Version header by getUrl, postUrl and putUrl; postUrl2 and checkPay do not
     * send it.
     */
    static String APIVER="v1";
    /**
     * mLastUrl records the URL of the most recent request. Every request path sets it except
     * putFile.
     */
    String mUrl="",mLastUrl="";
    /**
     * Written by doIt just before it posts a message, then read by the handler.
     */
    boolean mIsSuccessed=false;
    /**
     * When this is null, doIt only logs results and never posts them.
     */
    AllposDoIt mDoIt=null;
    /**
     * Type code of the request in flight. onResponse uses it to decide how to treat a 201 reply,
     * and the listener receives it.
     */
    int mType=0;
    /**
     * Timeouts in milliseconds, applied to each newly built client: 6 s to connect, 10 s to read
     * and 60 s to write.
     */
    int CONNECT_TIMEOUT = 6000;
    int READ_TIMEOUT = 10000;
    int WRITE_TIMEOUT = 60000;
    /**
     * Produces the Content-MD5 signatures from a text and a key. The constructor fixes it to the
     * HMAC-SHA1 implementation.
     */
    DigestTool tool;

    public AllposHttp(AllposSalesHelperApp app, AllposDoIt doit){
        tool=new DigestToolHMACSHA1();
        mApp=app;
        mDoIt=doit;
    }

    /**
     * Network errors and timeouts arrive here. Only the exception message is passed on; it may be
     * null and reaches the listener unchanged.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        doIt(false,e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String data;
        // The whole body is read as UTF-8 before anything else. A read error is routed through
        // onFailure, so the listener still gets a single result for the request.
        try {
            data=new String(response.body().bytes(),"UTF-8");
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        // Every type logs the same three lines: the status, the Location header and the body.
        if(mType==AllposContents.ALLPOSVIPPAY){
            mApp.debugError("httpcode="+response.code()+",isSucessful="+response.isSuccessful());
            mApp.debugError("头信息:"+response.header("location"));
            mApp.debugError("接收信息:" + data);
        }else if(mType==AllposContents.GETVIPPAYRESULT){
            mApp.debugError("httpcode="+response.code()+",isSucessful="+response.isSuccessful());
            mApp.debugError("头信息:"+response.header("location"));
            mApp.debugError("接收信息:" + data);
        }else{
            mApp.debugError("httpcode="+response.code()+",isSucessful="+response.isSuccessful());
            mApp.debugError("头信息:"+response.header("location"));
            mApp.debugError("接收信息:" + data);
        }
        // A non-2xx status is a failure that carries the raw body as its text. A 2xx status other
        // than 201 passes the body through unchanged.
        if(response.isSuccessful()){
            // A 201 reply is enriched. Except for file uploads, the body must parse as a JSON
            // object, and a biz object holding the status and the Location header is added to it.
            // For example, body {"id":7} with Location /r/9 becomes
            // {"id":7,"biz":{"code":201,"data":"/r/9"}}. When Location is absent, JSONObject.put
            // with a null value leaves data out.
            if(response.code()==201){
                try{
                    if(mType==AllposContents.SENDFILE){
                        doIt(true,data);
                    }else{
                        JSONObject jsObj = new JSONObject(data);
                        JSONObject jsHttp = new JSONObject();
                        jsHttp.put("code",response.code());
                        jsHttp.put("data", response.header("location"));
                        jsObj.put("biz", jsHttp);
                        doIt(true, jsObj.toString());
                    }
                }catch(Exception ex){
                    // A 201 body that is not a JSON object, such as an empty body, makes the reply
                    // a failure that carries the parse error message.
                    doIt(false, ex.getMessage());
                }
            }else{
                doIt(true, data);
            }
        }else{
            doIt(false, data);
        }

    }
    //获取店铺
    public void getShopList(){
        // Like most GET operations here, the signature covers only the tenant id, keyed with the
        // app key. getUrl sends it as Content-MD5.
        mType=AllposContents.GETSHOPLIST;
        String toUrl = mApp.getUrl()+"/api/shop/all.json" +
                "?tenant=" + mApp.getTenantId() ;
        String sign = tool.generateDigest(mApp.getTenantId(), mApp.getKey());
        getUrl(toUrl,sign);
    }
    //获取品牌信息
    public void getBizInfo(){
        mType=AllposContents.GETTENANTINFO;
        String toUrl = mApp.getUrl()+"/api/tenant/info.json" +
                "?tenant=" + mApp.getTenantId() ;
        String sign = tool.generateDigest(mApp.getTenantId(), mApp.getKey());
        getUrl(toUrl,sign);
    }
    //获取会员消费结果
    public void getVipPayResult(String url){
        // The URL is used exactly as given, with no tenant parameter added; only the tenant id is
        // signed.
        mType=AllposContents.GETVIPPAYRESULT;
        String sign = tool.generateDigest(mApp.getTenantId(), mApp.getKey());
        getUrl(url,sign);
    }
    //获取卡券信息
    public void getVoucherInfo(String voucher){
        mType=AllposContents.GETVOUCHER;
        String toUrl = mApp.getUrl()+"/api/voucher/query.json" +
                "?tenant=" + mApp.getTenantId() + "&code=" + voucher;
        // Signs the tenant id joined directly to the voucher code, with no separator: tenant T1
        // and code 888 sign the text T1888.
        String sign = tool.generateDigest(mApp.getTenantId()+voucher, mApp.getKey());
        getUrl(toUrl,sign);
        // The URL is logged after the request is enqueued, so this line runs even when enqueueing
        // failed.
        mApp.debugError("卡券:"+toUrl);
    }
    //获取会员信息
    public void getVipInfo(String vipNo){
        mType=AllposContents.GETVIPINFO;
        String toUrl = mApp.getUrl()+"/api/vip/get.json" +
                "?tenant=" + mApp.getTenantId() + "&code=" + vipNo;
        String sign = tool.generateDigest(mApp.getTenantId()+vipNo, mApp.getKey());
        getUrl(toUrl,sign);
    }
    //店铺日结单
    public  void  getReportDayDetails(String shopId,long start,long end){
        // start and end are passed through as raw long values in the query; no conversion is done
        // here.
        mType = AllposContents.GETREPORTDAYDETAILS;
        String toUrl = mApp.getUrl()+ "/api/sales/summary.json" +
                "?tenant=" + mApp.getTenantId() + "&shop=" + shopId + "&start=" + start + "&end=" + end;
        String sign = tool.generateDigest(mApp.getTenantId(), mApp.getKey());
        getUrl(toUrl,sign);
    }
    //获取卡充支付方式
    public void getPayments(){
        mType=AllposContents.GETPAYMENTS;
        String toUrl = mApp.getUrl()+"/api/acc/paymentway.json" +
                "?tenant=" + mApp.getTenantId() ;
        String sign = tool.generateDigest(mApp.getTenantId(), mApp.getKey());
        getUrl(toUrl,sign);
    }
    //获取卡充规则
    public void getRechargeRule(){
        mType=AllposContents.GETRECHARGERULE;
        String toUrl = mApp.getUrl()+
                "/api/recharge/rules/get.json" +
                "?tenant=" + mApp.getTenantId() + "&shop=" + mApp.getCurShopId();
        String sign = tool.generateDigest(mApp.getTenantId(), mApp.getKey());
        getUrl(toUrl,sign);
    }
    //获取可用次卡
    public void getRechargeServicelist(){
        mType=AllposContents.GETRECHARESERVICELIST;
        // This endpoint signs the exact query string rather than the bare tenant id, so the text
        // after ? and the signed text must stay identical.
        String parm="tenant=" + mApp.getTenantId();
        String toUrl = mApp.getUrl()+"/api/vip/service/all.json" +"?"+ parm;
        String sign = tool.generateDigest(parm, mApp.getKey());
        getUrl(toUrl,sign);
    }
    //获取会员次充
    public void getRechargeServicelist(String vipNo){
        mType=AllposContents.GETRECHARESERVICELISTFORVIP;
        // The signed string fixes the parameter order as code, then tenant. Reordering the query
        // would make the signature cover a different text.
        String parm="code=" + vipNo;
        parm += "&tenant=" + mApp.getTenantId();
        String toUrl = mApp.getUrl()+"/api/vip/service/member.json" +"?"+ parm;
        String sign = tool.generateDigest(parm, mApp.getKey());
        getUrl(toUrl,sign);
    }
    //获取次卡消费记录
    public void getServiceConsumelist(String vipNo){
        mType=AllposContents.GETCONSUMELISTFORVIP;
        // Asks for a fixed window: up to 2000 records, starting at 1.
        String parm="code=" + vipNo + "&len=2000&start=1";
        parm += "&tenant=" + mApp.getTenantId();
        String toUrl = mApp.getUrl()+"/api/acc/service/consume/query.json" +"?"+ parm;
        String sign = tool.generateDigest(parm, mApp.getKey());
        getUrl(toUrl,sign);
    }
    //验证支付结果
    public void checkPay(String sheetNo,String payType){
        mType=AllposContents.CHECKPAY;
        // Queries a separate payment service. The URL comes from getQueryPayUrl, the signature
        // covers that URL joined to the sheet number, and the payment type travels in a
        // Payment-Method header.
        String toUrl = mApp.getQueryPayUrl()+
                "?shopId="+mApp.getPayShopId()+"&outTradeNo=" + sheetNo;
        String sign = tool.generateDigest(mApp.getQueryPayUrl()+sheetNo, mApp.getKey());
        try {
            // This method builds its own request instead of calling getUrl, so the request carries
            // no Api-Version header.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).build();
            mLastUrl=toUrl;
            Request request = new Request.Builder().
                    url(toUrl)
                    .addHeader("Accept", "application/json; charset=UTF-8")
                    .addHeader("Payment-Method", payType)
                    .addHeader("Content-Type", "application/json; charset=UTF-8")
                    .addHeader("Content-MD5", sign)
                    .build();
            okHttpClient.newCall(request).enqueue(this);
        }catch (Exception ex){
            doIt(false, "访问服务器失败:" + ex.getMessage());
        }
        // Logged whether the request was enqueued or failed; it only marks that the method ran.
        Log.e("ExampleSoft", "请求 送了");
    }
    //验证用户信息
    public void checkUser(String mobile,String pwd){
        mType=AllposContents.USERLOGIN;
        // The key here is the MD5 of the password, not the app key. The resulting signature is
        // sent both as the token query parameter and as the Content-MD5 header.
        String sign = tool.generateDigest(mobile, DigestTool.getMD5(pwd));
        String toUrl = mApp.getUrl()+
                "/api/emp/auth.json?tenant=" + mApp.getTenantId()+"&code="+mobile+"&token="+sign;
        // The logged path leaves out the token.
        mApp.debugError("验证路径:"+mApp.getUrl()+"/api/emp/auth.json?tenant=" + mApp.getTenantId()+"&code="+mobile);
        getUrl(toUrl,sign);
    }
    //商家收款
    public void payFor(String data){
        mType = AllposContents.ALLPOSPAY;
        RequestBody body = RequestBody.create(JSON, data.toString());
        // An empty signature makes postUrl omit the Content-MD5 header, so this payment request is
        // sent unsigned to getPayUrl.
        postUrl(mApp.getPayUrl(), body,"");
    }
    //会员消费
    public void vipPayFor(String vipNo, String data){
        String url=mApp.getUrl()+"/api/acc/consume.json?"+
                "code="+vipNo+ "&shop=" + mApp.getCurShopId()+"&tenant=" + mApp.getTenantId();
        mType=AllposContents.ALLPOSVIPPAY;
        RequestBody body = RequestBody.create(JSON, data.toString());
        // Signs the tenant id plus the member code, the same text getVipInfo signs.
        postUrl(url, body,tool.generateDigest(mApp.getTenantId()+vipNo, mApp.getKey()));
    }
    //POS销售
    public void vipPosSales(String vipNo, String data){
        String url=mApp.getUrl()+"/api/pos/sale.json?"+
                "&tenant=" + mApp.getTenantId();
        mType=AllposContents.VIPPOSSALES;
        RequestBody body = RequestBody.create(JSON, data.toString());
        postUrl(url, body,tool.generateDigest(mApp.getTenantId(), mApp.getKey()));
    }
    //卡券消费
    public void voucherPay(String voucher,double amount,String outTradeno){
        String url=mApp.getUrl()+"/api/voucher/shop/consume.json"+
                "?tenant=" + mApp.getTenantId()+"&outTradeNo=" + outTradeno;
        mType=AllposContents.USEVOUCHER;
        // If building the JSON throws, the stack trace is printed and the request is still sent
        // with the fields added so far. The other body-building methods below work the same way,
        // except vipPoints.
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", voucher);
            jsObj.put("totalAmount", amount);
            jsObj.put("operator", mApp.getUserId_2());
            // The terminal is always sent as the string 1.
            jsObj.put("terminal", "1");
            jsObj.put("shop", mApp.getCurShopId());
            jsObj.put("outTradeNo",outTradeno);
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl(url, body,tool.generateDigest(mApp.getTenantId(), mApp.getKey()));
    }
    //会员次充
    public void vipRechargeCs(String vipNo, long qty, double price, double amount, String outTradeno, String payWay, String itemId) {
        // The signature covers this query string, which is also appended to the URL, as with the
        // other per-account service endpoints.
        String parm = "code=" + vipNo + "&tenant=" + mApp.getTenantId();
        String url = mApp.getUrl() + "/api/acc/service/recharge.json?" + parm;
        mType = AllposContents.ALLPOSRECHARE;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("quantity", qty);
            jsObj.put("outTradeNo", outTradeno);
            jsObj.put("serviceItemId", itemId);
            // The trade time comes from the app at the moment the body is built.
            jsObj.put("tradeTime", mApp.getNowDate());
            jsObj.put("price", price);
            jsObj.put("amount", amount);
            jsObj.put("employee", mApp.getUserId_2());
            jsObj.put("shop", mApp.getCurShopId());
            jsObj.put("terminal", "1");
            jsObj.put("paymentWay", payWay);
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl(url, body, tool.generateDigest(parm, mApp.getKey()));
    }
    //次卡消费
    public void vipPayCs(String vipNo,long qty,String outTradeno,String itemId){
        String parm="code="+vipNo+"&tenant=" + mApp.getTenantId();
        String url=mApp.getUrl()+"/api/acc/service/consume.json?"+ parm;
        mType=AllposContents.VIPPAYFORCS;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("quantity", qty);
            jsObj.put("outTradeNo",outTradeno);
            jsObj.put("serviceItemId",itemId);
            jsObj.put("tradeTime",mApp.getNowDate());
            jsObj.put("employee", mApp.getUserId_2());
            jsObj.put("shop", mApp.getCurShopId());
            jsObj.put("terminal", "1");
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl(url, body,tool.generateDigest(parm, mApp.getKey()));
    }
    //储值充值
    public void vipRecharge(String vipNo, double amount,String outTradeno,String payWay,String ruleId){
        String parm="code="+vipNo+"&tenant=" + mApp.getTenantId();
        String url=mApp.getUrl()+"/api/acc/recharge.json?"+ parm;
        mType=AllposContents.ALLPOSRECHARE;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", vipNo);
            jsObj.put("amount", amount);
            jsObj.put("empCode", mApp.getUserId_2());
            // ruleId is sent only when it is non-null and non-empty; otherwise the field is absent
            // from the body.
            if(ruleId!=null&&ruleId.length()>0)jsObj.put("ruleId", ruleId);
            jsObj.put("terminal", "1");
            jsObj.put("rechargeTime",mApp.getNowDate());
            jsObj.put("paymentWay",payWay);
            jsObj.put("shop",mApp.getCurShopId());
            jsObj.put("outTradeNo",outTradeno);
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl(url, body,tool.generateDigest(parm, mApp.getKey()));
    }
    //储值充值撤销
    public void vipReFund(String vipNo, String outTradeno){
        String url=mApp.getUrl()+"/api/acc/recharge/revoke.json"+
                "?tenant=" + mApp.getTenantId()+"&code="+vipNo+"&shop=" + mApp.getCurShopId()
                +"&empCode=" + mApp.getUserId_2()
                + "&shop=" + mApp.getCurShopId()
                + "&outTradeNo=" + outTradeno;
        // All revoke and refund operations share this type code, so the listener cannot tell them
        // apart by type alone.
        mType=AllposContents.ALLPOSUNDOIT;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("tenant", mApp.getTenantId());
            jsObj.put("code", vipNo);
            jsObj.put("empCode", mApp.getUserId_2());
            jsObj.put("terminal", "1");
            jsObj.put("shop", mApp.getCurShopId());
            jsObj.put("outTradeNo", outTradeno);
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsObj.toString());
        // Sent with PUT, while the other revocations use POST.
        putUrl(url, body,tool.generateDigest(mApp.getTenantId(), mApp.getKey()));
    }
    //次卡退款
    public void vipCsReFund(String vipNo, String outTradeno){
        String parm="code=" + vipNo + "&tenant=" + mApp.getTenantId();
        String url=mApp.getUrl()+"/api/acc/service/revoke.json?"+ parm;
        mType=AllposContents.ALLPOSUNDOIT;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("outTradeNo",outTradeno);
            // The revoke number is derived from the trade number: T100 becomes UNT100.
            jsObj.put("outRevokeNo", "UN" + outTradeno);
            jsObj.put("tradeTime", mApp.getNowDate());
            jsObj.put("employee", mApp.getUserId_2());
            jsObj.put("shop", mApp.getCurShopId());
            jsObj.put("terminal", "1");
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl(url, body,tool.generateDigest(parm, mApp.getKey()));
    }
    //次卡消费退款
    public void vipUnPayCs(String vipNo, String outTradeno,String sheetNo){
        String parm="code="+vipNo + "&tenant=" + mApp.getTenantId();
        String url=mApp.getUrl()+"/api/acc/service/consume/revoke.json?"+ parm;
        mType=AllposContents.ALLPOSUNDOIT;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("outTradeNo",outTradeno);
            // Here the caller supplies the revoke number instead of it being derived from the
            // trade number.
            jsObj.put("outRevokeNo", sheetNo);
            jsObj.put("tradeTime", mApp.getNowDate());
            jsObj.put("employee", mApp.getUserId_2());
            jsObj.put("shop", mApp.getCurShopId());
            jsObj.put("terminal", "1");
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl(url, body,tool.generateDigest(parm, mApp.getKey()));
    }
    //会员消费撤销
    public void vipRevoke(String vipNo, String outTradeno){
        String url=mApp.getUrl()+"/api/acc/consume/revoke.json"+
                "?tenant=" + mApp.getTenantId()+ "&shop=" + mApp.getCurShopId()
                +"&empCode=" + mApp.getUserId_2()
                + "&shop=" + mApp.getCurShopId()
                + "&outTradeNo=" + outTradeno
                + "&operator=" + mApp.getUserId_2();
        mType=AllposContents.ALLPOSUNDOIT;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("tenant", mApp.getTenantId());
            jsObj.put("empCode", mApp.getUserId_2());
            jsObj.put("operator", mApp.getUserId_2());
            jsObj.put("terminal", "1");
            jsObj.put("shop", mApp.getCurShopId());
            jsObj.put("outTradeNo", outTradeno);
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            }
            RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl(url, body,tool.generateDigest(mApp.getTenantId(), mApp.getKey()));
    }
    //前台收款退款
    public void saleRefund(String shopId, double amount,String outTradeno,int payType){
        // Posts to a fixed URL instead of one from the app settings. It uses postUrl2 so that
        // payType is sent as the Payment-Method header.
        String url="http://pay.vendor.example/payor/scanpay/refund";
        mType=AllposContents.ALLPOSUNDOIT;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("shopid", shopId);
            jsObj.put("out_trade_no", outTradeno);
            // The refund fee is sent as a JSON number in the same units the caller passes.
            jsObj.put("refund_fee", amount);
            // The refund number is the trade number with XX appended: T100 gives T100XX.
            jsObj.put("refund_trade_no",outTradeno+"XX");
            mApp.debugError("url:" + url);
            mApp.debugError("准备提交信息:" + jsObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            }
            RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl2(url, body,tool.generateDigest(mApp.getTenantId(), mApp.getKey()),payType);
    }
    //积分变更
    public void vipPoints(String sheetNo,String sheetTime,String outTradeNo, double amount,
                          String vipNo,long points,String remark){
        String url=mApp.getUrl()+"/api/acc/points.json?"+
                "code="+vipNo+"&tenant=" + mApp.getTenantId();
        mType=AllposContents.VIPPOINTS;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", vipNo);
            jsObj.put("associatedTradeNo", sheetNo);
            jsObj.put("associatedTradeAmount",amount);
            jsObj.put("associatedTradeTime", sheetTime);
            jsObj.put("points", points);
            jsObj.put("employee", mApp.getUserId_2());
            jsObj.put("terminal", "1");
            jsObj.put("shop", mApp.getCurShopId());
            // Positive points set tradeType 5, while zero or negative points set 6; for example,
            // -10 gives 6.
            if(points>0){
                jsObj.put("tradeType", 5);
            }else{
                jsObj.put("tradeType", 6);
            }
            jsObj.put("tradeTime", mApp.getNowDate());
            jsObj.put("remark", remark);
            jsObj.put("tradeChannel", 0);
            jsObj.put("remark", remark);
            jsObj.put("outTradeNo", outTradeNo);
            mApp.debugError("生成待提交的数据:"+jsObj.toString());
        } catch (Exception ex) {
            // Unlike the other builders, a JSON failure here is reported straight to the listener
            // on the calling thread, bypassing the handler and mIsSuccessed, and nothing is sent.
            mDoIt.doIt(mType,false,"生成提交数据失败:"+ex.getMessage());
            ex.printStackTrace();
            return;
        }
        RequestBody body = RequestBody.create(JSON, jsObj.toString());
        postUrl(url, body,tool.generateDigest(mApp.getTenantId(), mApp.getKey()));
    }
    ///////////下面是基本HTTP操作/////////////////////
    public void putUrl(String contentUrl,RequestBody body,String sign){
        // Only a masked placeholder is logged, never the signature itself.
        mApp.debugError("sign=***");
        try{
            mLastUrl=contentUrl;
            OkHttpClient okHttpClient = new OkHttpClient.Builder().
                    readTimeout(READ_TIMEOUT,TimeUnit.MILLISECONDS).
                    writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS).
                    connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).build();
            String url=contentUrl;
            Request request;
            if(sign.length() > 0){
                request = new Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .addHeader("Accept", "application/json")
                        .addHeader("Api-Version", APIVER)
                        .addHeader("Content-MD5",sign)
                        .build();
            }else{
                request = new Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .addHeader("Accept", "application/json")
                        .addHeader("Api-Version", APIVER)
                        .build();
            }
            // The call returns at once; the outcome arrives later in onFailure or onResponse.
            okHttpClient.newCall(request).enqueue(this);
        }catch(Exception ex){
            doIt(false, "访问服务器失败:" + ex.getMessage());
        }

    }
    /**
     * Uploads the raw file bytes with the file's MD5 in the md5 header. Because the type is
     * SENDFILE, a 201 reply body is passed on as is instead of being parsed as JSON.
     */
    public void putFile(String fileName,File file){
        mType=AllposContents.SENDFILE;
        try{

            String url="http://file.vendor.example:12530/cloud-b/file/upload";
            OkHttpClient okHttpClient = new OkHttpClient.Builder().
                    readTimeout(READ_TIMEOUT,TimeUnit.MILLISECONDS).
                    writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS).
                    connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).build();
            final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_STREAM, file);
            // The digest is computed on the calling thread before the request is enqueued.
            String fileMD5=DigestToolHMACSHA1.getFileMD5(file);
            mApp.debugError(fileMD5);

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("Accept", "application/json")
                    .addHeader("md5", fileMD5)
                    .addHeader("dogid", "YOUR_DOG_ID")
                    .addHeader("dogsn", "YOUR_DOG_SN")
                    .build();
            okHttpClient.newCall(request).enqueue(this);
        }catch(Exception ex){
            doIt(false, "访问服务器失败:" + ex.getMessage());
        }

    }
    /**
     * Same as putUrl but uses POST. An empty sign drops Content-MD5 and keeps the Accept and
     * Api-Version headers.
     */
    private void postUrl(String contentUrl,RequestBody body,String sign){
        try{
            mLastUrl=contentUrl;
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT,TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).build();
            String url=contentUrl;
            Request request;
            if(sign.length() > 0){
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .addHeader("Accept", "application/json")
                        .addHeader("Api-Version", APIVER)
                        .addHeader("Content-MD5",sign)
                        .build();
            }else{
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .addHeader("Api-Version", APIVER)
                        .addHeader("Accept", "application/json")
                        .build();
            }
            okHttpClient.newCall(request).enqueue(this);
        }catch(Exception ex){
            doIt(false,"访问服务器失败:"+ex.getMessage());
        }
    }
    /**
     * Variant of postUrl that adds Payment-Method from the int type and sends no Api-Version
     * header.
     */
    private void postUrl2(String contentUrl,RequestBody body,String sign,int type){
        try{
            mLastUrl=contentUrl;
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT,TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).build();
            String url=contentUrl;
            Request request;
            if(sign.length() > 0){
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .addHeader("Accept", "application/json")
                        .addHeader("Content-MD5",sign)
                        .addHeader("Payment-Method",""+type)
                        .build();
            }else{
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .addHeader("Accept", "application/json")
                        .addHeader("Payment-Method", "" + type)
                        .build();
            }
            okHttpClient.newCall(request).enqueue(this);
        }catch(Exception ex){
            doIt(false,"访问服务器失败:"+ex.getMessage());
        }
    }
    /**
     * Sends a GET with no body. Unlike postUrl, it always adds Content-MD5, whatever the sign
     * holds.
     */
    private void getUrl(String contentUrl,String sign){
        try {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT,TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT,TimeUnit.MILLISECONDS)
                    .connectTimeout(CONNECT_TIMEOUT,TimeUnit.MILLISECONDS)
                    .build();
            String url=contentUrl;
            // mLastUrl is set before the request is built, so it changes even when building then
            // fails.
            mLastUrl=url;
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json; charset=UTF-8")
                    .addHeader("Content-Type", "application/json; charset=UTF-8")
                    .addHeader("Api-Version",APIVER)
                    .addHeader("Content-MD5", sign)
                    .build();
            okHttpClient.newCall(request).enqueue(this);
        }catch (Exception ex){
            doIt(false, "访问服务器失败:" + ex.getMessage());
        }
        // Logged after every call, including ones that failed before enqueueing.
        Log.e("ExampleSoft", "请求 送了");
    }
    /**
     * The path by which results leave this class, apart from the JSON error in vipPoints. It logs
     * the result, stores the flag and posts the text, so the listener runs later on the handler's
     * thread. With no listener, nothing is stored or posted.
     */
    private void doIt(boolean isOk,String info){
        Log.d("状态:"+isOk,String.valueOf(info));
        if(mDoIt!=null) {
            mIsSuccessed=isOk;
            Message msg=new Message();
            // what receives the type, but handleMessage reads mType from the field instead, so a
            // newer request can change the type the listener sees.
            msg.what=mType;msg.obj=info;
            handler.sendMessage(msg);
        }
    }
}
