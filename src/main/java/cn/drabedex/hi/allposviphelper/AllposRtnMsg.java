/*
 * Parses a JSON reply that holds a msg object and a biz part, read as an array or as an object
 * according to fromArray. A parse failure is kept in mErrorText instead of being thrown. A missing
 * msg stops parsing before biz, which leaves both biz fields null.
 */
package cn.drabedex.hi.allposviphelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllposRtnMsg {
    String mData ="";
    String mErrorText="";

    public JSONArray jsArray = null;
    public JSONObject jsBiz = null;
    public  JSONObject jsMsg = null;
    public AllposRtnMsg(String result,boolean fromArray){
        mData = result;
        try{
            JSONObject jsObj = new JSONObject(mData);
            jsMsg = jsObj.getJSONObject("msg");
            if(fromArray){
                jsArray = jsObj.getJSONArray("biz");
            }else{
                jsBiz = jsObj.getJSONObject("biz");
            }
        }catch (Exception ex){
            mErrorText = ex.getMessage();
        }
    }

    public JSONArray getBizArray(){
        return jsArray;
    }
    public JSONObject getBiz(){
        return jsBiz;
    }

    public JSONObject getMsg(){
        return jsMsg;
    }

    /**
     * True only when msg has the integer flag 0; a missing msg or flag returns false and
     * overwrites mErrorText.
     */
    public boolean isOk(){
        boolean rtn= false;
        try{
            if(jsMsg==null){
                mErrorText="返回格式有误!";
            }else {
                if (jsMsg.getInt("flag") == 0) {
                    rtn = true;
                }
            }
        }catch (Exception ex){
            mErrorText="格式有误:" + ex.getMessage();
        }
        return rtn;
    }

    public String getMsgInfo(){
        // Falls back to the raw reply text when msg or its message field is missing.
        String rtn=mData;
        try{
            if(jsMsg==null){
                mErrorText="返回格式有误!";
            }else {
                rtn = jsMsg.getString("message");
            }
        }catch (Exception ex){
            mErrorText="格式有误:" + ex.getMessage();
        }
        return rtn;
    }
    public String getErrorText(){
        return mErrorText;
    }
}
