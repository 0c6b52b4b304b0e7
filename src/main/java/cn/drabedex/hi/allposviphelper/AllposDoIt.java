/*
 * Callback that receives a command code, a success flag and result text.
 */
package cn.drabedex.hi.allposviphelper;

public interface AllposDoIt {
    final static int ScanBarCode = 0x20171110;
    final static int doChangeQty = 0x801;
    final static int doChangeSaveDate  =0x802;
    public void doIt(int cmdid,boolean success,String info);
}
