/*
 * Builds JSON request bodies for scan payments, member-card payments and sales records from the
 * session data held in AllposSalesHelperApp. Each body goes to a fresh AllposHttp, which reports
 * back through the AllposDoIt given at construction. vipPay and posSales first raise the shared
 * wait dialog on mContext; allposPay does not. A failing put is only printed, so the body is sent
 * with whatever fields were added before it.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllposPayCenter {
    AllposSalesHelperApp mApp;
    Context mContext;
    AllposDoIt mDoit;

    public AllposPayCenter(AllposSalesHelperApp app,Context c,AllposDoIt doit){
        mApp=app;
        mContext=c;
        mDoit = doit;
    }

    /**
     * The barcode becomes auth_code and detail becomes out_trade_no; the body and detail text both
     * come from the current shop name.
     */
    public void allposPay(double total,String barCode,String name,String detail){
        JSONObject jsObj = new JSONObject();

        try{
            jsObj.put("shopid",mApp.getPayShopId());
            jsObj.put("out_trade_no",detail);
            jsObj.put("terminal",mApp.getUserId_2());
            jsObj.put("total_fee",total);
            jsObj.put("body",mApp.getCurShopName() + "消费");
            jsObj.put("detail", mApp.getCurShopName() + "消费");
            jsObj.put("auth_code",barCode);
        }catch (Exception ex){ex.printStackTrace();}
        AllposHttp http = new AllposHttp(mApp,mDoit);
        http.payFor(jsObj.toString());
    }

    public void vipPay(String id,double total,double cardPay,String outTrade){
        JSONObject jsObj = new JSONObject();
        mApp.waitTips(mContext,"正在提交会员支付请求,请稍候...");
        try{
            jsObj.put("body",mApp.getCurShopName() + "消费支付");
            jsObj.put("amount",total);
            jsObj.put("cardPay",cardPay);
            // operator and terminal both carry the logged-in user id, points and channel are fixed
            // at 0, and tradeTime is in epoch milliseconds.
            jsObj.put("points",0);
            jsObj.put("outTradeNo",outTrade);
            jsObj.put("operator",mApp.getUserId_2());
            jsObj.put("terminal",mApp.getUserId_2());
            jsObj.put("channel",0);
            jsObj.put("tradeTime",mApp.getNowDate());
            jsObj.put("shop",mApp.getCurShopId());
        }catch (Exception ex){ex.printStackTrace();}

        AllposHttp http = new AllposHttp(mApp,mDoit);

        http.vipPayFor(id,jsObj.toString());
    }

    public void posSales(String sheetType,String id,String name,String payWay,double total,String outTradeNo){
        JSONObject jsObj = new JSONObject();
        JSONObject jsPayList = new JSONObject();
        JSONArray jsArray = new JSONArray();
        mApp.waitTips(mContext,"正在提交消费信息,请稍候...");
        // Null id and name become empty. The member fields below are then added only when an id is
        // given, and vipPosSales receives an empty string rather than null.
        if (id==null) id="";
        if (name==null) name="";
        try{
            jsPayList.put("paymentWay",payWay);
            jsPayList.put("amount",total);
            jsArray.put(jsPayList);
            jsObj.put("paymentDetails",jsArray);
            jsObj.put("outTradeNo",outTradeNo);
            if(id!=null&&id.length()>0) {
                jsObj.put("memberCode", id);
                jsObj.put("memberName",name);
            }
            jsObj.put("shopCode",mApp.getCurShopId());
            jsObj.put("shopName",mApp.getCurShopName());
            jsObj.put("operator",mApp.getUserId_2());
            jsObj.put("terminal",mApp.getUserId_2());
            jsObj.put("amount",total);
            jsObj.put("discntfee",0);
            jsObj.put("saleTime",mApp.getNowDate());
            jsObj.put("points",0);
        }catch (Exception ex){ex.printStackTrace();}

        AllposHttp http = new AllposHttp(mApp,mDoit);
        http.vipPosSales(id,jsObj.toString());
    }
}
