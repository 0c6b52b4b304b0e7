/*
 * Drives the start screen: loadParm copies saved preferences into the application object, a
 * tenant-info request may run in the background, and the stored login fields are prefilled. Login
 * and tenant replies both come back through doIt, told apart by type; a good login stores the user
 * in the application and preferences and swaps the login panel for a grid menu. Menu positions map
 * to screens through the parallel itemName and itemClass arrays, with three positions handled in
 * code.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 启动界面: 载入参数, 员工登录, 登录后显示功能菜单
 */
public class LoginActivity extends AppCompatActivity implements AllposDoIt {

    private AllposSalesHelperApp mApp;
    private SharedPreferences sharedPreferences;
    private EditText etMobile, etPwd, etAmount;
    private CheckBox ckRemember;
    private View loginPanel, menuPanel;
    private String[] itemName = {"收款", "会员查询", "会员充值", "会员充次", "会员扣次", "冲减积分", "卡券核销",
            "消费撤销", "扣次撤消", "充值撤消", "收银", "报表", "参数设置", "软件升级"};
    /**
     * Indexed by grid position like itemName; the null entries are positions 0, 12 and 13, which
     * doFunction handles itself, so they never reach an Intent.
     */
    private Class<?>[] itemClass = {null, VipInfoActivity.class, VipRechargeActivity.class,
            VipRechargeCsActivity.class, VipFastpayforcsActivity.class, VipIntegralActivity.class,
            VipVoucherActivity.class, UnFastpayActivity.class, UnPayCsActivity.class,
            UnRechargeActivity.class, PosSalesActivity.class, ReportsActivity.class, null, null};
    /**
     * Five icons for fourteen items: position i takes icon i % 5, so 冲减积分 at position 5 gets the
     * first icon again.
     */
    private int[] imageIndex = {R.drawable.ic_monetization_on_black_24dp, R.drawable.ic_group_black_24dp,
            R.drawable.ic_assessment_black_24dp, R.drawable.ic_apps_black_24dp, R.drawable.ic_folder_shared_black_24dp};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登录");
        mApp = (AllposSalesHelperApp) getApplication();
        etMobile = (EditText) findViewById(R.id.login_mobile);
        etPwd = (EditText) findViewById(R.id.login_pwd);
        ckRemember = (CheckBox) findViewById(R.id.login_remember);
        etAmount = (EditText) findViewById(R.id.allpospayamount);
        loginPanel = findViewById(R.id.login_panel);
        menuPanel = findViewById(R.id.menu_panel);
        mApp.hasGrant(this);
        loadParm();
        // 获取商户基本信息, as the settings screen does; the reply reaches doIt as GETTENANTINFO. The
        // settings screen asks it itself, and a changed tenant restarts the app, so once is enough.
        if (mApp.getTenantId().length() > 0) {
            new AllposHttp(mApp, this).getBizInfo();
        }
        // The password field is filled from whatever was stored, which is an empty string unless
        // the remember box was checked at the last successful login.
        etMobile.setText(sharedPreferences.getString(AllposContents.LASTUSERMOBILE, ""));
        etPwd.setText(sharedPreferences.getString(AllposContents.LASTUSERPWD, ""));
        ckRemember.setChecked(sharedPreferences.getBoolean(AllposContents.RMBLOGININFO, false));

        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < itemName.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", imageIndex[i % imageIndex.length]);
            map.put("ItemText", itemName[i]);
            data.add(map);
        }
        GridView gridView = (GridView) findViewById(R.id.main_nav);
        gridView.setAdapter(new SimpleAdapter(this, data, R.layout.item,
                new String[]{"ItemImage", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemText}));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doFunction(position);
            }
        });
    }

    /**
     * 方法描述: 载入保存的参数
     */
    private void loadParm() {
        // Also sets sharedPreferences, which doLogin and doIt rely on, so loadParm must run in
        // onCreate before them; it runs again after the settings screen returns.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mApp.setTenantInfo(sharedPreferences.getString(AllposContents.TENANT, ""));
        mApp.updateTenantInfo();
        mApp.setCurShopId(sharedPreferences.getString(AllposContents.SHOP, ""));
        mApp.setCurShopName(sharedPreferences.getString(AllposContents.SHOPNAME, ""));
        mApp.setPrinterName(sharedPreferences.getString(AllposContents.PRINTENAME, ""));
        mApp.setPrinterAddress(sharedPreferences.getString(AllposContents.PRINTERADDRESS, ""));
        mApp.setFastPayAmount(sharedPreferences.getString(AllposContents.FASTPAYMONEY, ""));
        mApp.setFastPayPrint(sharedPreferences.getBoolean(AllposContents.AUTOPRINTWHENFASTPAY, false));
        mApp.setPosSalesPrint(sharedPreferences.getBoolean(AllposContents.AUTOPRINTWHNEPOSSALE, false));
        etAmount.setText(mApp.getFastPayAmount());
    }

    public void OnClicked(View v) {
        switch (v.getId()) {
            case R.id.login_ok:
                doLogin();
                break;
            case R.id.login_set:
                startActivityForResult(new Intent(this, PreferenceActivity.class), AllposContents.PARMSET);
                break;
        }
    }

    private void doLogin() {
        String mobile = etMobile.getText().toString();
        String pwd = etPwd.getText().toString();
        // Checks run in order: empty fields first, then a missing tenant, and only then the wait
        // dialog and request, whose reply clears the dialog in doIt.
        if (mobile.length() < 1 || pwd.length() < 1) {
            mApp.MessageBox(this, "提示", "请输入手机号码和密码!");
        } else if (mApp.getTenantId().length() < 1) {
            mApp.MessageBox(this, "提示", "尚未设置商户信息,请先进行参数设置!");
        } else {
            mApp.waitTips(this, "正在登录,请稍候...");
            new AllposHttp(mApp, this).checkUser(mobile, pwd);
        }
    }

    /**
     * 方法描述: 功能菜单点击处理
     */
    private void doFunction(int position) {
        if (position == 0) {
            doPay();
        } else if (position == 12) {
            startActivityForResult(new Intent(this, PreferenceActivity.class), AllposContents.PARMSET);
        } else if (position == 13) {
            mApp.waitTips(this, "正在检查新版本,请稍候...");
            new UpdateSoft(mApp, this, mApp.getVer()).updateGrade();
        } else {
            // Only reached for positions 1 to 11, each of which has a class in itemClass.
            startActivity(new Intent(this, itemClass[position]));
        }
    }

    /**
     * 方法描述: 选择收款方式后打开收款界面
     */
    private void doPay() {
        final double amount = mApp.toDouble(etAmount.getText().toString());
        // A zero amount stops here, before any payment type is offered.
        if (amount == 0) {
            mApp.MessageBox(this, "提示", "请输入有效的收款金额!");
            return;
        }
        final AllposContents.PAYMENT[] payments = AllposContents.PAYMENT.values();
        String[] names = new String[payments.length];
        for (int i = 0; i < payments.length; i++) {
            names[i] = payments[i].getPayMentName();
        }
        new AlertDialog.Builder(this).setTitle("请选择收款方式")
                .setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which indexes payments in the same order as names, since both come from
                        // one values() array.
                        Intent intent = new Intent(LoginActivity.this, payForActivity.class);
                        intent.putExtra("payType", payments[which].getPayMent());
                        intent.putExtra("payName", payments[which].getPayMentName());
                        intent.putExtra("payAmount", amount);
                        startActivityForResult(intent, AllposContents.PAYFOR);
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings are reloaded on any result code from the settings screen.
        if (requestCode == AllposContents.PARMSET) {
            loadParm();
        } else if (requestCode == AllposContents.PAYFOR && resultCode == 1 && data != null) {
            // Only resultCode 1 with data counts as paid; a cancelled or failed payment screen
            // shows nothing here.
            mApp.MessageBox(this, "收款成功", "单号:" + data.getStringExtra("sheetNo")
                    + "\n收款金额:" + mApp.toString(data.getDoubleExtra("payAmount", 0)));
        }
    }

    @Override
    public void doIt(int type, boolean isOk, String data) {
        AllposRtnMsg rtnMsg = new AllposRtnMsg(data, false);
        if (type == AllposContents.GETTENANTINFO) {
            // Tenant name and pay shop id; a failed reply is no failed login and is left unshown.
            try {
                if (isOk && rtnMsg.isOk()) {
                    JSONObject jsObj = rtnMsg.getBiz();
                    mApp.setTenantName(jsObj.getString("name"));
                    mApp.setPayShopId(jsObj.getString("payServiceId"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // The wait dialog is cleared for every reply except tenant info, which never opened one.
        mApp.waitTips(this, "");
        // Success needs both the transport flag and the server's own ok flag; a reply missing
        // code, name or mobile also fails the login, with the JSON error as the message.
        if (type == AllposContents.USERLOGIN && isOk && rtnMsg.isOk()) {
            try {
                JSONObject jsObj = rtnMsg.getBiz();
                mApp.setUserId(jsObj.getString("code"));
                mApp.setUserName(jsObj.getString("name"));
                mApp.setUserMobile(jsObj.getString("mobile"));
            } catch (Exception ex) {
                mApp.MessageBox(this, "登录失败", ex.getMessage());
                return;
            }
            boolean remember = ckRemember.isChecked();
            // With remember unchecked an empty password is stored, so the next start shows the
            // mobile but not the password; commit writes synchronously before the menu is shown.
            sharedPreferences.edit()
                    .putString(AllposContents.LASTUSERMOBILE, mApp.getUserMobile())
                    .putString(AllposContents.LASTUSERNAME, mApp.getUserName())
                    .putString(AllposContents.LASTUSERID, mApp.getUserId_2())
                    .putString(AllposContents.LASTUSERPWD, remember ? etPwd.getText().toString() : "")
                    .putBoolean(AllposContents.RMBLOGININFO, remember)
                    .commit();
            setTitle(mApp.getUserName());
            // Success stays in this activity and only swaps the two panels, with the title already
            // set to the user name.
            loginPanel.setVisibility(View.GONE);
            menuPanel.setVisibility(View.VISIBLE);
        } else {
            mApp.MessageBox(this, "登录失败", rtnMsg.getMsgInfo());
        }
    }
}
