/*
 * Keeps the application object passed in at construction; getJsonData takes sheet and payment
 * details and returns null.
 */
package cn.drabedex.hi.allposviphelper;

public class PosSheetData {
    AllposSalesHelperApp mApp;
    public PosSheetData(AllposSalesHelperApp mApp){
        this.mApp = mApp;
    }

    public String getJsonData(String sheetNo, String payWay, String vipNo,String paymentType, double payAmount, String pay){
        return null;

    }
}
