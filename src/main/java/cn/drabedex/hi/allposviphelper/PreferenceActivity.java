/*
 * Settings screen built from a preferences XML that shows and changes the tenant, shop, Bluetooth
 * printer and fast-pay amount. load fills each entry's summary from mApp and the default
 * SharedPreferences. Tenant data comes from a scanned code, printer choices from a device list,
 * and both return through onActivityResult. Shop and tenant details are fetched with AllposHttp,
 * and the replies arrive in doIt. Each confirmed value is written with saveParm and mirrored into
 * mApp. saveParm relies on the sharedPreferences field set in load, so load must run before any
 * save.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PreferenceActivity extends AppCompatPreferenceActivity implements AllposDoIt {

    AllposSalesHelperApp mApp;
    /**
     * Looked up by key in load; their summaries display the current value of each setting.
     */
    Preference mTenant,mShop,mPrint,mFastPaymoney;
    /**
     * Registered in load and onResume and unregistered in onPause, so preference edits are handled
     * only while the screen is active.
     */
    private MyOnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new  MyOnSharedPreferenceChangeListener();
    /**
     * Set to true when a scan result arrives; changeTenant works from its own parameter of the
     * same name.
     */
    boolean isChange = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setTitle("参数设置");
        mApp = (AllposSalesHelperApp)this.getApplication();
        load();
    }


    /**
     * 方法描述: 加载参数设置内容
     */
    SharedPreferences sharedPreferences;
    /**
     * Besides filling summaries, this assigns sharedPreferences, which both saveParm overloads
     * need.
     */
    private void  load(){
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mTenant = findPreference("tenantName");
        mShop = findPreference("shopName");
        mPrint = findPreference("printName");
        mFastPaymoney= findPreference("fastpaymoney");
        //设置默认值
        mTenant.setSummary("点本栏可设置商户信息");
        mShop.setSummary("");
        mPrint.setSummary("未设置");
        mFastPaymoney.setSummary(mApp.getFastPayAmount());
        // TENANT holds text that changeTenant already decrypted before saving, so it is reapplied
        // below with isChange false and is not decrypted again.
        String data = sharedPreferences.getString("TENANT","");
        // A non-empty tenant id in mApp marks a configured device: the stored tenant is reapplied
        // and its details are fetched. Otherwise a first-use prompt is shown.
        if(mApp.getTenantId().length() > 0){
            //说明不是第一次用
            changeTenant(data,false);
        }else{
            //第一次使用
            mApp.MessageBox(this,"提示","尚未完成主要参数配置,请进行初始化设置!");
        }
        //读取门店配置
        if(mApp.getCurShopId() != null && mApp.getCurShopId().length() > 0){
            mShop.setSummary(mApp.getCurShopName());
        }
        //读取打印机配置
        if(mApp.getPrinterAddress() != null && mApp.getPrinterAddress().length() > 0){
            mPrint.setSummary(mApp.getPrinterName());
        }
    }


    private class   MyOnSharedPreferenceChangeListener
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
            // Only the fastpaymoney key is handled; changes to any other key are ignored here.
            if(key.equals("fastpaymoney")){
                mApp.setFastPayAmount(sharedPreferences.getString("fastpaymoney",""));
                mFastPaymoney.setSummary(mApp.getFastPayAmount());
                // The app's copy of the value is stored back so the saved preference matches what
                // the summary shows.
                saveParm("fastpaymoney",mApp.getFastPayAmount());
            }

        }
    }



    /**
     * Uses reflection on the framework ActionBar's private fields mDecorToolbar and mToolbar to
     * reach the real Toolbar, then makes its navigation button finish the screen; any missing
     * field or failed cast is caught and printed.
     */
    private void initToolbar(){
        try{
            Field field;
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                field = actionBar.getClass().getDeclaredField("mDecorToolbar");
                field.setAccessible(true);
                Object toolbar = field.get(actionBar);
                Class toolbarCls = toolbar.getClass();
                field = toolbarCls.getDeclaredField("mToolbar");
                field.setAccessible(true);
                //取出原生的Toolbar,设置返回按钮的点击事件
                Toolbar realToolbar = (Toolbar) field.get(toolbar);
                realToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void setTenant(){
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("info","请扫描商户基本信息页面中的二维码");
        // The scan result comes back to onActivityResult under request code SCANBAROCDE.
        startActivityForResult(intent, AllposContents.SCANBAROCDE);
    }

    /**
     * 方法描述: 参数项点击处理
     *
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,final Preference preference) {
        // Clicks are routed by preference key, and every click returns true, so it is treated as
        // handled.
        preference.getSharedPreferences();
        //设置商户信息
        if(preference.getKey().equals("tenantName")){
            setTenant();
        }
        //设置门店信息
        if(preference.getKey().equals("shopName")){
            mApp.waitTips(this,"正在获取门店信息,请稍候...");
            // The reply arrives in doIt as GETSHOPLIST, and doIt clears the wait tip before
            // handling it.
            new AllposHttp(mApp,this).getShopList();
        }
        //选择打印设备
        if(preference.getKey().equals("printName"))
        {
            deviceSet();
        }

        return true;
    }





    /**
     * 方法描述: 蓝牙打印设备获取
     *
     */
    void deviceSet(){
        // The device list opens only when Bluetooth access is granted. The choice returns with
        // request code DEVICESET.
        if (mApp.hasBluetoothGrant(this)) {
            Intent serverIntent = new Intent(this,  DeviceListActivity.class);
            startActivityForResult(serverIntent, AllposContents.DEVICESET);
        }
    }

    /**
     * 方法描述: 显示门店列表并选择
     *
     */
    void showShopList(String title, final String[] shops,final String[] ids){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(title);
        // No item is preselected (-1). Because which indexes both arrays, shops and ids must be
        // parallel, as processShopList builds them.
        builder.setSingleChoiceItems(shops, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setShopInfo(ids[which],shops[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 方法描述: 确认门店信息
     *
     */
    void setShopInfo(final String id,final String name){
        // Nothing is stored until the user confirms; the cancel button leaves every setting
        // unchanged.
        mApp.MessageBox(this,"店铺设置确认","确定将本机店铺设置为["+ name+"]","确定 ",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //保存配置
                        mApp.setCurShopId(id);
                        mApp.setCurShopName(name);
                        // The id and name are stored under SHOP and SHOPNAME and also mirrored
                        // into mApp, which load reads on the next open.
                        saveParm("SHOP",id);
                        saveParm("SHOPNAME",name);
                        //修改显示内容
                        mShop.setSummary(name);
                    }
                },"取消",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //暂时无需处理
                    }
                });
    }

    /**
     * 方法描述: 处理扫码及选择打印机的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case AllposContents.SCANBAROCDE: //扫描二维码接收二维码数据
                // Only whether data is present is checked; if the other screen returns no intent,
                // nothing changes.
                if(data != null) {
                    String tmpStr = data.getStringExtra("Barcode");
                    isChange = true;
                    changeTenant(tmpStr,true);
                }
                break;
            case AllposContents.DEVICESET: //返回打印机内容
                if(data != null) {
                    changePrinter(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME),data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
                }
                break;
        }
    }


    /**
     * 方法描述: 修改缺省打印机
     *
     */
    private void changePrinter(final String name,final String address){
        mApp.MessageBox(this,"当前打印机设置","确定将当前打印机设置为["+name+"]吧?","确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveParm("defaultPrintName",name);
                saveParm("defaultPrintAddress",address);
                mApp.setPrinterName(name);
                mApp.setPrinterAddress(address);
                // Drops any open printer connection after the stored address changes.
                PrintData.disconnectPrint();
                mPrint.setSummary(name);
            }
        },"取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }


    /**
     * 方法描述: 修改商户信息
     *
     */
    private void changeTenant(String info,boolean isChange) {
        // Empty text is ignored. When isChange is true the text is a scanned code: it is decrypted
        // and stored only if decryption gives a non-empty result; otherwise it is refused.
        if(info.length() >= 1) {
            // Both decryption and saving happen only for a fresh scan; stored text is reused as it
            // is.
            if(isChange){
                info = mApp.dencrypt(info);
                if(info.length() > 0) {
                    saveParm("TENANT",info);
                }else{
                    mApp.MessageBox(this, "提示", "无效的商户信息,商户未切换!");
                    return;
                }
            }
            // Both paths apply the tenant text to mApp before branching on isChange.
            mApp.setTenantInfo(info);
            mApp.updateTenantInfo();
            if(isChange){
                mApp.MessageBox(this, "提示", "已切换商户信息,需要重新登录!\n点确定按钮继续!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the user confirms, the process is killed, which forces a restart
                        // and a new login under the new tenant.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }else{
                // On a normal load the tenant details are fetched. The reply reaches doIt as type
                // GETTENANTINFO.
                mTenant.setSummary(mApp.getTenantId());
                //获取商户基本信息
                mApp.waitTips(this,"正在获取商户信息,请稍候...");
                new AllposHttp(mApp,this).getBizInfo();
            }
        }
    }

    /**
     * 方法描述: 存储配置内容
     *
     */
    private void saveParm(String id, String value) {
        // commit() writes synchronously; the String and boolean overloads differ only in the put
        // call.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(id,value);
        editor.commit();
    }



    /**
     * 方法描述: 存储配置内容
     *
     */
    private void saveParm(String id, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(id,value);
        editor.commit();
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        if (item.getItemId() == R.id.menu_settings) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * SENDFILE is an upload result, GETTENANTINFO is tenant info and GETSHOPLIST the shop list. On failure, data is shown as the
     * error text whatever the type.
     */
    @Override
    public void doIt(int type, boolean isOk, String data) {
        // Called first with empty text on every reply, whether it succeeded or failed.
        mApp.waitTips(this,"");
        if(isOk){
            // On success, any type other than these three is ignored.
            switch (type){
                case AllposContents.SENDFILE:
                    mApp.MessageBox(this,"上传成功",data);
                    break;
                case AllposContents.GETTENANTINFO:
                    processTenantInfo(data);
                    break;
                case AllposContents.GETSHOPLIST:
                    processShopList(data);
                    break;
            }
        }else{
            mApp.MessageBox(this,"获取信息失败",data);
        }

    }


    /**
     * 处理商户信息
     */
    private void processTenantInfo(String msg){
        AllposRtnMsg rtnMsg = new AllposRtnMsg(msg,false);
        if(rtnMsg.isOk()){
            try {
                JSONObject jsObj = rtnMsg.getBiz();
                // A missing name or payServiceId key throws a JSONException, which is caught and
                // printed, and the tenant summary keeps its old text.
                if(jsObj != null) {
                    mApp.setTenantName(jsObj.getString("name"));
                    mApp.setPayShopId(jsObj.getString("payServiceId"));
                    mTenant.setSummary(mApp.getTenantName());
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else{
            mApp.MessageBox(this,"出错了",rtnMsg.getMsgInfo());
        }
    }




    /**
     * 处理门店信息列表
     */
    private void processShopList(String msg){
        ArrayList<String> keyList = new ArrayList<String>();
        ArrayList<String> vList = new ArrayList<String>();
        Log.e("SampleApp",msg);
        try{
            JSONObject jsObj = new JSONObject(msg);
            JSONObject retMsg = jsObj.getJSONObject("msg");
            // A flag of 0 means success. Each biz item adds code to the id list and name to the
            // label list at the same index. On failure, the error text comes from the top-level
            // message field.
            if (retMsg.getInt("flag")  == 0){
                JSONArray jsArray = jsObj.getJSONArray("biz");
                for(int i = 0;i<jsArray.length();i++){
                    jsObj = jsArray.getJSONObject(i);
                    keyList.add(jsObj.getString("code"));
                    vList.add(jsObj.getString("name"));
                }
                int records = keyList.size();
                // Both arrays get the same length, records, so an index chosen in the dialog is
                // valid for both.
                final String[] shops = vList.toArray(new String[records]);
                final String[] ids   = keyList.toArray(new String[records]);
                //显示门店列表
                showShopList("请选择店铺",shops,ids);
            }else{
                mApp.MessageBox(this,"获取失败",jsObj.getString("message"));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void OnClicked(View v){
        switch (v.getId()){
            case R.id.myprint:
                deviceSet();
                break;
            case R.id.mytest:
                // A test page prints only if a printer address is stored; otherwise the device
                // picker opens instead.
                if(mApp.getPrinterAddress().length() > 0) {
                    PrintData printer = new PrintData(this, mApp.getPrinterName(), mApp.getPrinterAddress(), null);
                    printer.PrintTestData();
                }else{
                    deviceSet();
                }
                break;
            case R.id.senddb:
               transDb();
                break;
        }
    }
    public  void transDb(){
        // The database path gets ".db" appended. The upload name includes a yyyyMMddHHmmss
        // timestamp, so uploads made in different seconds get different names. The result arrives
        // in doIt as SENDFILE.
        File dbFile = new File(mApp.getDatabasePath("allpos_sales") + ".db");
        String dbName = "allpos_sales" + mApp.getSysDate("yyyyMMddHHmmss") + ".db";
        mApp.waitTips(this,"正在上传文件,请稍候...");
        new AllposHttp(mApp,this).putFile(dbName, dbFile);
    }
}
