/*
 * Application object that keeps process-wide session state: tenant, user, shop, printer, database
 * address, payment endpoints and print options, all read and written through plain getters and
 * setters. Some values are derived and need an explicit refresh after their inputs change:
 * updateTenantInfo parses the JSON from setTenantInfo, updateDbUrl joins the IP and port, and
 * updateUrl joins dog id and soft type. The class also owns one shared wait dialog, message-box
 * and toast helpers, and runtime permission checks. Its number and date conversion helpers return
 * 0 or an empty string rather than throwing.
 */
package cn.drabedex.hi.allposviphelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class AllposSalesHelperApp extends Application {
    /*
    软件名称,不允许修改
     */
    private String verId = "vipHelper";
    /*
    软件当前版本号,在更新软件的时候修改
     */
    private String Ver = "v1.5";
    /*
    当前DB版本号
     */
    private String dbVer = "20171026";
    String deviceNumber = "";
    private  String curUrl ="";
    /**
     * The single wait dialog shared by every waitTips call; null means none is built, and tipsText
     * points into its layout.
     */
    private AlertDialog tipsWindow=null;
    private TextView tipsText = null;
    private ArrayList<String> urlList=null;//登录列表，用于用户多数据库切换

    private String mDogId="";           //加密狗Id，记录本台设备代表的租户
    private String mSoftType="";        //加密狗Type
    private String mDbUrl="";           //记录本台设备当前选用的数据库IP和端口
    private String mDbIP="";
    private String mDbPort="";
    private String mCurDb="";

    private String userId="";           //用户ID
    private String userName="";         //用户名
    private String userMobile="";       //用户手机号码
    private String masterDbVer = "20171101";
    private String softVenders = "Example Vendor Ltd.";
    private String mTenantId="";        //租户id
    private String mTenantName="";      //租户名称
    private String mUrl="";             //租户URL
    private String mKey="";
    private String mTenantInfo="";      //获得租户Name和URl的Json信息
    private String printerName = "";
    private String printerAddress = "";

    /**
     * The current shop id and name stay null, not empty, until they are set; AllposPayCenter
     * copies them into request bodies.
     */
    private String curShopId;
    private String curShopName;
    private int runMode=0; //0生产；1测试
    private String payUrl="http://pay.vendor.example/payor/scanpay/pay.json";
    private String queryPayUrl ="http://pay.vendor.example/payor/scanpay/query";
    private String unPayUrl = "http://pay.vendor.example/payor/scanpay/refund";

    /**
     * Set directly or from the payCode field in updateTenantInfo.
     */
    private String payShopId="";
    private boolean fastPayPrint=false;
    private boolean posSalesPrint=false;
    private String fastPayAmount="";
    /**
     * Activity the current wait dialog was built on, which waitTips checks before reusing the
     * dialog.
     */
    private Context lastContext=null;


    public String getPayUrl(){
        return payUrl;
    }

    public String getPayShopId(){
        return payShopId;
    }

    public void setPayShopId(String id) {
        payShopId = id;
    }

    public String getTenantName() {
        return mTenantName;
    }

    public void setTenantName(String name) {
        mTenantName = name;
    }

    public String getFastPayAmount() {
        return fastPayAmount;
    }

    public void setFastPayAmount(String amount) {
        fastPayAmount = amount;
    }

    public void setFastPayPrint(boolean print){fastPayPrint = print;}
    public void setPosSalesPrint(boolean print){posSalesPrint = print;}

    public boolean isFastPayPrint() {
        return fastPayPrint;
    }

    public boolean isPosSalesPrint() {
        return posSalesPrint;
    }



    public String getVerId() {
        return verId;
    }

    public String getVer() {
        return Ver;
    }

    public String getDbVer() {
        return dbVer;
    }

    public String getPrinterName(){return printerName;}
    public String getPrinterAddress(){return printerAddress;}

    public void setPrinterName(String mPrinterName ){
        this.printerName = mPrinterName;
    }

    public void setPrinterAddress(String mPrinterAddress ){
        this.printerAddress = mPrinterAddress;
    }

    public String  getCurUrl(){
        return  curUrl;
    }
    public String  getQueryPayUrl(){
        return  queryPayUrl;
    }
    public String   getUnPayUrl(){
        return  unPayUrl;
    }
    public ArrayList<String> getUrlList(){return urlList;}
    public void setUrlList(ArrayList<String> doList){ urlList =doList;}

    public String getDogId(){
        return  mDogId;
    }
    public String getVerType(){
        return mSoftType;
    }
    public void setDogId(String dogId){
        mDogId = dogId;
    }
    public void setSoftType(String softType){
        mSoftType = softType;
    }
    public String getSoftType(){
        return mSoftType;
    }
    public String getTenantId(){
        return mTenantId;
    }
    public String getUrl(){
        return mUrl;
    }
    public String getKey(){
        return mKey;
    }
    public void setTenantInfo(String info){
        mTenantInfo = info;
    }

    /**
     * Needs setTenantInfo first. id, url and key are required: if any of them is missing or the
     * text isn't JSON, all three are reset to empty. payCode is read in its own try, so when it is
     * missing payShopId keeps its value and the other fields are not cleared.
     */
    public void updateTenantInfo(){
        if(mTenantInfo.length()>0){
            try{
                JSONObject jsObj = new JSONObject(mTenantInfo);
                mTenantId = jsObj.getString("id");
                mUrl = jsObj.getString("url");
                mKey = jsObj.getString("key");
                try{payShopId = jsObj.getString("payCode");}catch (Exception ex){ex.printStackTrace();}
            }catch (Exception ex){
                mTenantId="";
                mUrl="";
                mKey="";
                ex.printStackTrace();
            }
        }else{
            mTenantId="";
            mUrl="";
            mKey="";
        }
    }
    /**
     * setDogId and setSoftType do not refresh curUrl, so call this after changing either. The dog
     * id becomes the first label of the host and the soft type the path, which ends in a slash.
     */
    public void updateUrl(){
        curUrl = "http://" + mDogId + ".tenant.example/" + mSoftType + "/";
    }
    /**
     * Example: soft type 3 gives V3_20171101.
     */
    public String getMasterDbVer(){
        return "V" + mSoftType + "_" + masterDbVer;
    }
    public void setDbIp(String ip){
        mDbIP = ip;
    }
    public void setDbPort(String port){
        mDbPort = port;
    }
    public String getDbIp(){
        return mDbIP;
    }
    public String getDbPort(){
        return mDbPort;
    }
    /**
     * Joins IP and port only when both are non-empty, so db and 1433 give db:1433; otherwise the
     * address is cleared.
     */
    public void updateDbUrl(){
        if(mDbIP.length()>0&&mDbPort.length()>0){
            mDbUrl = mDbIP + ":" + mDbPort;
        }else{
            mDbUrl="";
        }
    }

    /**
     * Start time in milliseconds, set by beginTimer and read by endTimer.
     */
    long mUseTimes=0;

    public void beginTimer(){
        mUseTimes = System.currentTimeMillis();
    }

    /**
     * Logs the elapsed milliseconds at error level. Without a prior beginTimer the start is 0, so
     * the logged value is the full epoch time.
     */
    public void endTimer(){
        long times = System.currentTimeMillis() - mUseTimes;
        debugError("本阶段耗时" + times);
    }

    public String getSoftVenders(){
        return softVenders;
    }

    public int getRunMode(){
        return runMode;
    }
    public void setRunMode(int mode){
        runMode = mode;
    }
    public void setCurDb(String db){
        mCurDb=db;
    }
    public String getCurDb(){return mCurDb;}

    public String getDeviceNumber(){
        return deviceNumber;
    }
    public void setDeviceNumber(String number){
        this.deviceNumber = number;
    }

    /**
     * c must be an Activity or the cast throws. isDestroyed exists only from API 17, so older
     * devices check isFinishing alone.
     */
    private boolean isValidContext(Context c){
        Activity a = (Activity)c;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (a.isDestroyed() || a.isFinishing()) {
                return false;
            } else {
                return true;
            }
        }else{
            if(a.isFinishing()){
                return false;
            }else {
                return true;
            }
        }
    }

    public void waitTips(Context c,String tip){
        // An empty tip closes and forgets the dialog, and the next tip builds a new one.
        if(tip.length()<1){
            if(tipsWindow!=null){
                try {
                    tipsWindow.dismiss();
                    tipsWindow = null;
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }else{
            // A tip made for an activity that has since been finished cannot show again.
            if (tipsWindow==null || !isValidContext(lastContext)) {
                // lastContext is set whenever a dialog is built. While tipsWindow is null the
                // left-hand test short-circuits, so isValidContext never receives null.
                lastContext=c;
                tipsWindow = new AlertDialog.Builder(c).create();
                // The dialog is shown before its window content is swapped for the tips layout.
                // tipsText is then found in that layout, so later calls only change the text.
                tipsWindow.show();
                tipsWindow.setCanceledOnTouchOutside(false);
                Window window = tipsWindow.getWindow();
                window.setContentView(R.layout.tipslayout);
                tipsText =(TextView) window.findViewById(R.id.tipsInfo);
            }
            // A reused dialog stays on the activity it was built on, even when c is a different
            // live activity.
            tipsWindow.show();
            tipsText.setText(tip);
        }
    }

    public void MessageBox(Context c, String title, String info){
        new AlertDialog.Builder(c).setTitle(title)
                .setMessage(info)
                .setPositiveButton("确定", null)
                .create()
                .show();
    }
    public void MessageBox(Context c, String title, String info, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(c).setTitle(title)
                .setMessage(info)
                .setPositiveButton("确定", listener)
                .create()
                .show();
    }

    /**
     * bt1 labels the negative button and bt2 the positive one, each with its own listener.
     */
    public void MessageBox(Context c, String title, String info, String bt1, DialogInterface.OnClickListener listener1,String bt2, DialogInterface.OnClickListener listener2){
        new AlertDialog.Builder(c).setTitle(title)
                .setMessage(info)
                .setPositiveButton(bt2, listener2)
                .setNegativeButton(bt1, listener1)
                .create()
                .show();
    }

    public void showMessage(Context c, String info){
        Toast.makeText(c,info,Toast.LENGTH_SHORT).show();
    }

    /**
     * On API 23 and up, if either storage permission is missing, both are requested with code 300
     * and false is returned at once. The user's answer arrives later through the activity's
     * permission callback, so callers must check again then. Older versions always return true.
     */
    public boolean hasGrant(Activity a){
        final int REQUEST_CODE=300;
        boolean rtn=true;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int hasWriteStoragePermission= checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasReadStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if(hasWriteStoragePermission!= PackageManager.PERMISSION_GRANTED||hasReadStoragePermission!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                rtn=false;
            }
        }
        debugInfo("版本号:" + Build.VERSION.SDK_INT);
        return rtn;
    }

    /**
     * Same pattern for coarse location, requested with code 1; false means a request was just
     * made.
     */
    public boolean hasBluetoothGrant(Activity a){
        boolean rtn=false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ //android 6.0以上版本
            if(ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(a,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
            }else{
                rtn=true;
            }
        }else{
            rtn=true;
        }
        return rtn;
    }

    public void debugInfo(String info){
        Log.d("测试数据",info);
    }
    public void debugError(String info){
        Log.e("测试数据",info);
    }

    /**
     * The date helpers read fixed positions of a yyyy-MM-dd string: characters 0 to 3, 5 to 6, and
     * 8 to the end.
     */
    public int getYearFromDate(String date){
        return toInteger(date.substring(0,4));
    }

    public int getMonthFromDate(String date){
        // Subtracts 1 to give the 0-based month that Calendar uses, so 01 becomes 0.
        return toInteger(date.substring(5,7))-1;
    }

    public int getDayFromDate(String date){
        return toInteger(date.substring(8));
    }

    /**
     * Returns 0 for any text Integer.valueOf rejects, including null and empty, so a real 0 and
     * bad input look the same.
     */
    public int toInteger(String mFrom){
        int val=0;

        try{
            val = Integer.valueOf(mFrom);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return val;
    }


    public double toDouble(String mFrom){
        double val=0;
        // Empty text gives 0 without an attempt to parse.
        if(mFrom.length()>=1) {
            try {
                val = Double.valueOf(mFrom);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return val;
    }

    /**
     * Unparsable text gives an empty string instead of an amount.
     */
    public String toAmount(String mFrom){
        String rtn="";
        try {
            rtn = toAmount(Double.valueOf(mFrom));
        }catch (Exception ex){}
        return rtn;
    }

    public String toAmount(double mFrom){
        // Always two decimals with rounding, so 3.456 gives 3.46 and 2 gives 2.00.
        DecimalFormat m = new DecimalFormat("0.00");
        String rtn="";
        try{
            rtn = m.format(mFrom);
        }catch(Exception ex){ex.printStackTrace();}
        return rtn;
    }

    public long toLong(String mFrom){
        long val=0;
        if(mFrom.length()>=1) {
            try {
                val = Long.valueOf(mFrom);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return val;
    }

    public String toString(double mFrom){
        DecimalFormat m = new DecimalFormat("0.00");
        String rtn="";
        try{
            rtn = m.format(mFrom);
        }catch(Exception ex){ex.printStackTrace();}
        return  rtn;
    }
    public String toString(int mFrom){
        String val;
        try{
            val = new String();
            val = String.valueOf(mFrom);
        }catch(Exception ex){
            ex.printStackTrace();
            val = "";
        }

        return val;
    }

    public Date getSysDate(){
        return new Date();
    }

    public String getSysDate(String mFormat){
        return getDate(getSysDate(),mFormat);
    }

    /**
     * Moves by daySpace days by setting the day of month past its range. The default lenient
     * Calendar carries the excess, so day 30 plus 5 in a 30-day month lands on day 5 of the next
     * month. Negative values go backwards.
     */
    public Date getDate(Date mLocalDate,int daySpace){
        Calendar c = Calendar.getInstance();
        c.setTime(mLocalDate);
        int d = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH,d+daySpace);
        return c.getTime();
    }

    /**
     * Current time in epoch milliseconds, used as tradeTime and saleTime in payment requests.
     */
    public  long getNowDate(){
        Calendar c = Calendar.getInstance();
        return c.getTimeInMillis();
    }

    /**
     * An invalid pattern returns an empty string instead of throwing.
     */
    public String getDate(Date mDate,String mFormat){
        String rtn="";
        try{
            SimpleDateFormat sf = new SimpleDateFormat(mFormat);
            rtn=sf.format(mDate);
        }catch (Exception ex){

        }
        return rtn;
    }

    public String getUserId_2() {
        return userId;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public void setUserId(String id){
        userId = id;
    }

    public void setUserMobile(String mobile){
        userMobile=mobile;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        userName=name;
    }

    public void setCurShopName(String name){
        curShopName = name;
    }

    public String getCurShopName(){
        return curShopName;
    }

    public void setCurShopId(String id){curShopId=id;}
    public String getCurShopId(){return  curShopId;}

    public String getDbServerUrl(){
        return mDbUrl;
    }

    public void setDbUrl(String url){mDbUrl=url;}

    /**
     * Any failure in RSAEncryption returns an empty string.
     */
    public String dencrypt(String orgId){
        String rtn="";
        try{
            rtn = RSAEncryption.dencryptByPublicKey(orgId);
        }catch (Exception ex){ex.printStackTrace();}
        return rtn;
    }

    /**
     * Hides the keyboard only while v is attached to a window; any error is ignored.
     */
    public void hideIM(View v){
        try {
            InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);//隐藏软键盘
            IBinder binder=v.getWindowToken();
            if(binder!=null) {
                im.hideSoftInputFromWindow(binder, 0);
            }
        }catch(Exception ex){}
    }


}
