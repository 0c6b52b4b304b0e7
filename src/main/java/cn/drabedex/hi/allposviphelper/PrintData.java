/*
 * Sends receipt text to a Bluetooth printer through one static BluetoothService shared by every
 * instance, and prints labels on a separate label printer through TSCActivity. Receipt chunks go
 * through PrintSendData. When the service is connected, doPrint writes them at once. Otherwise
 * they wait in printDataList while the printer at printAddress is connected, and the default
 * handler, mHandler, flushes the list when the device name message arrives. The layout methods
 * build a receipt as a series of such chunks, mixing byte commands from mService.byteCommands with
 * GB2312 text. disconnectPrint drops the shared service so the next constructor creates a new one.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.example.tscdll.TSCActivity;

import java.util.ArrayList;

public class PrintData {
    // Member variables
    private Context context;
    /**
     * printAddress is the Bluetooth address PrintSendData connects to; when it is null or empty
     * and the service is not connected, nothing is queued and printing fails with a toast.
     */
    private String printName,printAddress;
    /**
     * Static, so every PrintData shares one connection, and only the handler of the instance that
     * created it receives its messages.
     */
    public static BluetoothService mService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Chunks waiting for the connection; doPrint writes them in order and then empties the list,
     * also when a write throws.
     */
    private ArrayList<String> printDataList = new ArrayList<String>();
    /**
     * Set when a connect starts, so further chunks only join the queue instead of connecting
     * again; mHandler clears it when the state drops back to STATE_NONE.
     */
    private boolean isConnecting=false;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2; // Intent request codes
    /**
     * Selectors for getAligement; any value other than CENTER or RIGHT gives left alignment.
     */
    private static final int LEFT = 0;
    private static final int CENTER = 1;
    private static final int RIGHT = 2;

    public PrintData(Context context,String pName,String printer){
    	
    }
    
    
    /**
     * The context must be an Activity when Bluetooth is off, because the enable request is started
     * through it; with no adapter only a toast is shown and mService keeps its earlier value.
     */
    public PrintData(Context context,String pName,String printer,Handler bHandler){
    	this.context=context;
    	this.printName=pName;
    	this.printAddress=printer;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(context,"您的设备不支持蓝牙", Toast.LENGTH_SHORT).show();
        }else{
	        if (!mBluetoothAdapter.isEnabled()) {//start bluetooth devices 
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            ((Activity)context).startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	        }
	        // mHandler is a field initializer, so it already exists when the constructor body
	        // runs.
	        if(bHandler==null)bHandler=mHandler;
	        // A service that is not connected starts again with this print's handler, which sends
	        // what this print queued once the connection is made.
	        if (mService == null || mService.getState() == BluetoothService.STATE_NONE) mService = new BluetoothService(context,bHandler);
        }
    }
    
    
    /**
     * Default handler used when the caller passes none; it only receives messages from a service
     * this instance created.
     */
    private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE: // a failed or lost connection lets the next print connect again
				if (msg.arg1 == BluetoothService.STATE_NONE) isConnecting = false;
				break;
			case BluetoothService.MESSAGE_DEVICE_NAME:// save the connected device's name
				Toast.makeText(context,
						"连接至" + msg.getData().getString("device_name"),
						Toast.LENGTH_SHORT).show();
				// An empty string adds nothing to the list, so if the service is connected doPrint
				// just writes what was queued before the connection.
				PrintSendData(""); // doit now;
				break;
			case BluetoothService.MESSAGE_TOAST:
				Toast.makeText(context, msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

    };
    
    //直接传打印机地址
	void printLabel(AllposSalesHelperApp mApp,Context mContext, String adr, String shopid, String djno, String tShop, String subcode, String itemName, double qty, String unit, String barCode,
			String printMan, String shopName, String teleNo, String printAdr, String printTime) {
		// Prints one label on a TSC printer at adr; the port is closed and the wait tip cleared on
		// every path, whether setup or drawing fails.
		TSCActivity TscDll = new TSCActivity();
		try {
			mApp.waitTips(mContext, "正在打印,请稍候...");
			// If opening or setup fails, the port is closed and the method returns before anything
			// is drawn.
			TscDll.openport(adr);
			TscDll.setup(75, 32, 4, 4, 0, 3, 0);
			TscDll.clearbuffer();
			TscDll.sendcommand("SET TEAR ON\n");
		} catch (Exception ex) {
			mApp.showMessage(mContext, "打印失败,请检查打印机配置;" + ex.getMessage());
			ex.printStackTrace();
			TscDll.closeport();
			mApp.waitTips(mContext, "");
			return;
		}
		try {
			// Rows step by 30: text at y 10, 40 and 70, the barcode at 100, then 90 below it,
			// which puts the last two rows at 190 and 220.
			int yPos=10;
			TscDll.sendcommand(("TEXT 10," + yPos + ",\"FONT001\",0,2,2,\"配送门店:" + tShop + "\"\n").getBytes("gb2312"));
			yPos+=30;
			TscDll.sendcommand(("TEXT 10," + yPos + ",\"FONT001\",0,2,2,\"货号:" + subcode + "\"\n").getBytes("gb2312"));
			TscDll.sendcommand(("TEXT 180," + yPos + ",\"FONT001\",0,2,2,\"品名:"+ itemName + "\"\n").getBytes("gb2312"));
			yPos+=30;
			TscDll.sendcommand(("TEXT 10," + yPos + ",\"FONT001\",0,2,2,\"数量:" + qty + "\"\n").getBytes("gb2312"));
			TscDll.sendcommand(("TEXT 180," + yPos + ",\"FONT001\",0,2,2,\"单位:" + unit + "\"\n").getBytes("gb2312"));
			//QR
			int qrx=420;int qry=80;
			TscDll.sendcommand(("QRCODE " + qrx + "," + qry + ",M,3,A,0,M2,S1,\"http://x.example/?shop=" + shopid + "&id=" + subcode + "&djno=" + djno + "\"\n").getBytes("gb2312"));
			yPos+=30;
			TscDll.barcode(10, yPos, "128", 50, 1, 0, 3, 3, barCode);
			yPos+=90;
			// An empty shopName is replaced by a fixed department name; a null one throws and is
			// reported by the catch below.
			TscDll.sendcommand(("TEXT 10," + yPos + ",\"FONT001\",0,2,2,\"" + (shopName.length() < 1 ? "示例物流事业部" : shopName) + ",联系电话:" + teleNo + "\"\n").getBytes("gb2312"));
			yPos+=30;
			TscDll.sendcommand(("TEXT 10," + yPos + ",\"FONT001\",0,2,2,\"分拣员:" + printMan + "\"\n").getBytes("gb2312"));
			TscDll.sendcommand(("TEXT 180," + yPos + ",\"FONT001\",0,2,2,\"打印时间:" + printTime + "\"\n").getBytes("gb2312"));
			TscDll.printlabel(1, 1);
		} catch (Exception ex) {
			mApp.showMessage(mContext, "打印出现异常:" + ex.getMessage());
			ex.printStackTrace();
		}
		TscDll.clearbuffer();
		TscDll.closeport();
		mApp.waitTips(mContext, "");
	}
    
    
    /**
     * Returns true when the chunk was written or queued, so true does not mean the printer got it;
     * false only when there is no service, or no printer address while disconnected.
     */
    public boolean PrintSendData(String sDate){
    	boolean bOk=false;
    	if(mService==null)return bOk; // no Bluetooth on this device
    	if(mService.getState()==BluetoothService.STATE_CONNECTED){
    		// doPrint writes any chunks queued earlier first and this one last, keeping their
    		// order.
    		doPrint(sDate);
    		bOk=true;
    	}else{
	        if (printAddress == null || printAddress.length()<1) {
	        	Toast.makeText(context,"未设置有效的打印机信息,打印失败!", Toast.LENGTH_SHORT).show();
	        	return bOk;
	        }
	        printDataList.add(sDate); //task it later;
	        // Only the first chunk while disconnected starts a connect; later ones just wait in
	        // the list.
	        if(!isConnecting){
	        	isConnecting=true;
	        	Log.d("准备连接设备",printAddress);
		        // getRemoteDevice throws IllegalArgumentException if printAddress is not a valid
		        // Bluetooth address.
		        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printAddress);
		        mService.connect(device);
	        }
	        bOk=true;
    	}
    	return bOk;
    }
    
    /**
     * Stops at the first chunk PrintSendData rejects and returns false; each command chunk sets
     * the style for the text chunks after it.
     */
    public boolean PrintSheetData(String sPrintTitle,String sDirTitle,String sTableTitle,String sSheetData,String sEndMsg){
    	if(mService==null)return false;
    	// Command bytes travel as a String and are encoded again as GB2312 in doPrint, so they
    	// arrive unchanged only when that round trip keeps them.
    	boolean bOk=PrintSendData(new String(getAligement(CENTER)));
		if(bOk)bOk=PrintSendData(new String(getPrintSize(2)));
		if(bOk)bOk=PrintSendData(sPrintTitle+'\n');
		if(bOk)bOk=PrintSendData(new String(getPrintSize(3)));
		if(bOk)bOk=PrintSendData(new String(getAligement(LEFT)));
		if(bOk)bOk=PrintSendData('\n'+sDirTitle+'\n');
		if(bOk)bOk=PrintSendData(sTableTitle+'\n');
		if(bOk)bOk=PrintSendData(sSheetData);
		if(bOk)bOk=PrintSendData(new String(getAligement(CENTER)));
		if(bOk)bOk=PrintSendData('\n'+sEndMsg+'\n');
		return bOk;
    }
    
    //add:打印数据
    public void printSheet(AllposSalesHelperApp mApp,String sShopName,String printInfo){
		if(mService==null)return;
		PrintSendData(new String(getAligement(CENTER)));
		PrintSendData(new String(getPrintSize(2)));
		PrintSendData(sShopName+'\n');
		PrintSendData("\n");
		PrintSendData(new String(getPrintSize(3)));
		PrintSendData(new String(getAligement(LEFT)));
		PrintSendData(printInfo);
		PrintSendData("\n");
		// Footer with the current shop and the time, followed by four empty lines.
		PrintSendData("\n打印门店:"+mApp.getCurShopName());
		PrintSendData("\n打印时间:"+mApp.getSysDate("yyyy-MM-dd HH:mm:ss"));
		PrintSendData(new String(getAligement(CENTER)));
		PrintSendData("\n欢迎光临");
		PrintSendData("\n");
		PrintSendData("\n");
		PrintSendData("\n");
		PrintSendData("\n");
    }
    

    //add:测试打印
	public void PrintTestData() {
		if(mService==null)return;
		PrintSendData(new String(getAligement(CENTER)));
		PrintSendData(new String(getPrintSize(2)));
		PrintSendData("示例软件\n");
		PrintSendData(new String(getPrintSize(3)));
		PrintSendData(new String(getAligement(LEFT)));
		PrintSendData("欢迎光临示例商场\n");
		PrintSendData(new String(getAligement(CENTER)));
		PrintSendData("欢迎光临示例商场\n");
		PrintSendData(new String(getAligement(RIGHT)));
		PrintSendData("欢迎光临示例商场\n");
		PrintSendData(new String(getAligement(CENTER)));
		// printBarcode and printBarcode2 are called on the service directly, not through
		// printDataList, so they are not held back with queued chunks while the printer is still
		// connecting.
		mService.printBarcode("*1234567890*");
		mService.printBarcode("1234567");
		PrintSendData("************************************************************************************\n");
		mService.printBarcode("1234567");
		PrintSendData(" \n");
		PrintSendData(" \n");
		PrintSendData(" \n");
	}
	
	//add:测试打印
	public void PrintTestData2() {
		if(mService==null)return;
		PrintSendData(new String(getAligement(CENTER)));
		PrintSendData(new String(getPrintSize(2)));
		PrintSendData("示例软件\n");
		PrintSendData(new String(getPrintSize(3)));
		PrintSendData(new String(getAligement(LEFT)));
		PrintSendData("欢迎光临示例商场\n");
		PrintSendData(new String(getAligement(CENTER)));
		PrintSendData("欢迎光临示例商场\n");
		PrintSendData(new String(getAligement(RIGHT)));
		PrintSendData("欢迎光临示例商场\n");
		PrintSendData(new String(getAligement(CENTER)));
		mService.printBarcode2("*1234567890*");
		PrintSendData("************************************************************************************\n");
		PrintSendData(" \n");
		PrintSendData(" \n");
		PrintSendData(" \n");
	}

    /**
     * Size 1 gives command entry 4, size 2 entry 5, and anything else entry 3, so the 3 that
     * callers pass takes the default; mService must not be null.
     */
    public byte[] getPrintSize(int fSize) {
		byte[] send = null;
		switch (fSize) {
		case 1:
			send = mService.byteCommands[4];
			break;
		case 2:
			send = mService.byteCommands[5];// <size>2</size>
			break;
		default:
			send = mService.byteCommands[3];
		}
		return send;
	}
	
	/**
	 * CENTER gives entry 15, RIGHT entry 16, and any other value, LEFT included, entry 14.
	 */
	public byte[] getAligement(int fRole){
		byte[] send = null;
		switch (fRole) {
			case CENTER: //CENTER 居中
				send = mService.byteCommands[15];
				break;
			case RIGHT: //Right 居右
				send = mService.byteCommands[16];
				break;
			default: //default left 居左
				send = mService.byteCommands[14];
		}
		return send;
	}
	
	/**
	 * Entry 0 of the shared command table; like the other command getters it throws if mService is
	 * null.
	 */
	public byte[] getReset(){
	   return mService.byteCommands[0];
    }
    
    /**
     * Adds sDate unless it is empty, then writes every queued chunk; the list is cleared in
     * finally, so chunks after a failed write are dropped, not retried.
     */
    public void doPrint(String sDate){
    	if(sDate.length()>0)printDataList.add(sDate);
    	try{
	        byte[] send;
	        for(int i=0;i<printDataList.size();i++){
		        try {
		            // If the GB2312 charset is unavailable, the platform default charset is used
		            // instead.
		            send = printDataList.get(i).getBytes("GB2312");// 设置打印文字编码格式
		        } catch (Exception e) {
		            send = printDataList.get(i).getBytes();
		        }
		        mService.write(send);
	        }
    	}catch(Exception ex){
    		Toast.makeText(context, "打印异常:" + ex.getMessage(), Toast.LENGTH_SHORT).show();
    	}finally{
    		printDataList.clear();
    	}
    }
    
    /**
     * Stops the shared connection for every instance; each instance's printDataList and
     * isConnecting stay as they were.
     */
    public static void disconnectPrint(){
    	if(mService!=null)mService.stop();
    	mService=null; // the next PrintData makes a fresh service with its own handler
    }
    
}
