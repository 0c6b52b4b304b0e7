/*
 * Holds shared constants for the app: fixed string key names, a block of integer codes, and three
 * enums that pair each constant with a string code. The integer codes use each value from 1993 to
 * 2020 exactly once, so no two of them collide. PAYMENT adds a display name for each code.
 * SHEETTYPE builds new sheet numbers from the app's system clock, so getNewSheetNo needs a live
 * AllposSalesHelperApp.
 */
package cn.drabedex.hi.allposviphelper;

public class AllposContents {
    public static final String PRINTERADDRESS = "defaultPrintAddress";
    public static final String PRINTENAME = "defaultPrintName";
    public static final String TENANT = "TENANT";
    /**
     * These codes and ALLPOSPAY further down share one range, so a new code needs a value outside
     * 1993 to 2020 to stay distinct.
     */
    public static final int SENDFILE = 1997;
    public static final int GETVOUCHER = 2007;
    public static final int USEVOUCHER = 2006;
    public static final int PAYFOR = 2008;
    public static final int GETTENANTINFO = 2009;
    public static final int CHECKPAY = 2010;
    public static final int ALLPOSVIPPAY = 2011;
    public static final int VIPPAYFORCS = 1994;
    public static final int GETRECHARESERVICELISTFORVIP = 1995;
    public static final int GETRECHARESERVICELIST = 1996;
    public static final int GETCONSUMELISTFORVIP = 1993;
    public static final int ALLPOSRECHARE = 2013;
    public static final int VIPPOSSALES = 1998;
    public static final int ALLPOSUNDOIT = 1999;
    public static final int USERLOGIN = 2016;
    public static final int CHECKUSER = 2015;
    public static final int GETSHOPLIST = 2018;
    public static final int SCANBAROCDE = 2017;
    public static final int VIPPOINTS = 2005;
    public static final int GETPAYMENTS = 2004;
    public static final int GETRECHARGERULE = 2003;
    public static final int GETVIPPAYRESULT = 2002;
    public static final int GETVIPINFO = 2012;
    public static final int GETREPORTDAYDETAILS = 2001;
    public static final int GETDOSHEETLIST = 2000;
    public static final int DEVICESET = 2020;
    public static final int PARMSET = 2019;

    public static final String AUTOPRINTWHENFASTPAY = "autoprintwhenfastpay";
    public static final String FASTPAYMONEY = "fastpaymoney";
    public static final String AUTOPRINTWHNEPOSSALE = "autoprintwhenpossale";

    public static enum ROWFLAGS{
        /**
         * NOCHG carries the code ORG rather than its own name, so getRowFlags() and name() differ
         * for it.
         */
        NEW("NEW"), MOD("MOD"), DEL("DEL"), NOCHG("ORG");

        private String rowFlags;
        private ROWFLAGS(String flags){
            rowFlags=flags;
        }
        public String getRowFlags(){
            return rowFlags;
        }
    }

    public static enum PAYMENT{
        WXPAY("WXPAY"),ALIPAY("ALIPAY"),BESTPAY("BESTPAY"),CASH("CASH"),VIP("VIP"),OTHER("OTHER"),UNIONPAY("UNIONPAY");

        private String payMent;
        private PAYMENT(String flags){
            payMent=flags;
        }
        public String getPayMent(){
            return payMent;
        }
        /**
         * Each if tests the exact code on its own. All seven constants match one branch, so the 未知
         * fallback is kept only for a code outside these.
         */
        public String getPayMentName(){
            String rtn="未知";
            if(payMent.equals("WXPAY")){rtn="微信支付";}
            if(payMent.equals("ALIPAY")){rtn="支付宝支付";}
            if(payMent.equals("BESTPAY")){rtn="翼支付";}
            if(payMent.equals("CASH")){rtn="现金支付";}
            if(payMent.equals("UNIONPAY")){rtn="银联支付";}
            if(payMent.equals("VIP")){rtn="会员卡支付";}
            if(payMent.equals("OTHER")){rtn="其他支付";}
            return rtn;
        }
    }

    public static final String LASTUSERMOBILE = "lastUserMobile";
    public static final String LASTUSERNAME = "lastUserName";
    public static final String SHOP = "SHOP";
    public static final String LASTUSERPWD = "lastUserPwd";
    public static final String SHOPNAME = "SHOPNAME";
    public static final String LASTUSERID = "lastUserId";
    public static final String RMBLOGININFO = "RMBLOGININFO";
    public static final int ALLPOSPAY = 2014;


    public enum SHEETTYPE{
        SALE ("SALE"),PAYMENT ("PAYMENT"),OTHER ("OTHER");

        private String sheetType;
        private SHEETTYPE(String type){
            sheetType=type;
        }
        public String getSheetType(){
            return sheetType;
        }
        /**
         * Every type gets the same result: the current time as yyyyMMddHHmmssSSS, a 17-digit
         * string, so two calls in the same millisecond return equal numbers.
         */
        public String getNewSheetNo(AllposSalesHelperApp app){
        if (sheetType.equals("SALE")){
        }
            if (sheetType.equals("PAYMENT")){

            }
            if (sheetType.equals("OTHER")){

            }
            return app.getSysDate("yyyyMMddHHmmssSSS");
        }

    }
}
