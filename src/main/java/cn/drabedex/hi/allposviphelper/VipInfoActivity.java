/*
 * A read-only member lookup screen. A card number, typed or scanned, is sent through
 * AllposHttp.getVipInfo. The reply comes back in doIt, which clears the input and has
 * processVipInfo write the member's fields, including balance, into the text view. The print
 * button sends whatever that view currently shows to the configured printer. No follow-up requests
 * are made, so each lookup is a single round trip.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONObject;

public class VipInfoActivity extends AppCompatActivity implements AllposDoIt {

    private StringBuffer numList = new StringBuffer();
    private Button curBtn = null;
    private EditText etPayId = null;
    private TextView txVipInfo = null;
    private double payAmount;
    private AllposSalesHelperApp mApp;
    private SoundPool soundPool;
    private int soundID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_info);
        mApp = (AllposSalesHelperApp) getApplication();
        etPayId = (EditText) findViewById(R.id.allpospayid);
        txVipInfo = (TextView) findViewById(R.id.vipinfolist);
        setTitle("会员查询");
    }

    /**
     * 界面按键处理
     *
     * @param v
     */
    public void OnPayClicked(View v) {
        switch (v.getId()) {
            case R.id.allpospayscan:
                scanBarCode();
                break;
            case R.id.allpospayok:
                mApp.hideIM(etPayId);
                doSearchVip();
                break;
            case R.id.allpospayback:
                finish();
                break;
            case R.id.allposvipprint:
                printVipInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 打印会员信息
     */
    private void printVipInfo() {
        // This prints the text of the last lookup as shown; an empty view shows a prompt instead.
        String data = txVipInfo.getText().toString();
        if (data != null && data.length() >= 1) {
            PrintData printData = new PrintData(VipInfoActivity.this, mApp.getPrinterName(), mApp.getPrinterAddress(), null);
            printData.printSheet(mApp, "会员信息", data);
        } else {
            mApp.MessageBox(VipInfoActivity.this, "提示", "请先查询会员信息!");
        }
    }

    /**
     * 查询用户
     */
    private void doSearchVip() {
        String tmp = etPayId.getText().toString();
        // Only an empty field is refused; anything else is sent as typed.
        if (tmp.length() < 1) {
            mApp.MessageBox(VipInfoActivity.this, "提示", "请先输入会员卡号或扫描会员卡!");
        } else {
            mApp.waitTips(VipInfoActivity.this, "正在查询会员信息,请稍候...");
            new AllposHttp(mApp, this).getVipInfo(tmp);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; a returned intent for the scan request with a "Barcode" extra
        // starts a lookup.
        if (data != null) {
            switch (requestCode) {
                case AllposContents.SCANBAROCDE:      //扫码
                    String tmpStr = data.getStringExtra("Barcode");
                    if (tmpStr != null) {
                        etPayId.setText(tmpStr);
                        doSearchVip();
                    }
                    break;
            }
        }
    }

    /**
     * 扫码
     */
    private void scanBarCode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, AllposContents.SCANBAROCDE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        boolean ret;
        switch (item.getItemId()) {
            case R.id.menu_share:
                // The menu_share item simply closes this screen.
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void doIt(int type, boolean isOk, String data) {
        // Every reply is treated as a member lookup, whatever its type.
        AllposRtnMsg rtnMsg = new AllposRtnMsg(data, false);
        // The wait tip shown by doSearchVip is dealt with before any result or error appears.
        mApp.waitTips(this, "");
        if (isOk) {
            if (rtnMsg.isOk()) {
                // The field is cleared only on success, so a failed card number stays for
                // correction.
                etPayId.setText("");
                processVipInfo(data);
            } else {
                mApp.MessageBox(this, "查询异常", rtnMsg.getMsgInfo());
            }
        } else {
            // On a request failure, the raw data is shown as the error text.
            mApp.MessageBox(this, "查询失败", data);
        }
    }

    /**
     * 处理会员信息
     * @param info  返回JSON串
     */
    private void processVipInfo(String info) {
        // processVipInfo parses the reply again and checks its status before reading the member
        // object.
        AllposRtnMsg rtnMsg=new AllposRtnMsg(info,false);
        StringBuffer vipInfo = new StringBuffer();
        if (rtnMsg.isOk()) {
            try {
                JSONObject jsObj=rtnMsg.getBiz();
                // Each getString throws if its key is absent. The catch keeps the lines appended
                // so far; for example, a missing "level" still shows card through balance,
                // followed by an error box.
                vipInfo.append("  卡号:"+jsObj.getString("code"));
                vipInfo.append("\n");
                vipInfo.append("  姓名:"+jsObj.getString("name"));
                vipInfo.append("\n");
                vipInfo.append("  性别:"+jsObj.getString("sex"));
                vipInfo.append("\n");
                vipInfo.append("  号码:"+jsObj.getString("mobile"));
                vipInfo.append("\n");
                vipInfo.append("  积分:"+jsObj.getString("points"));
                vipInfo.append("\n");
                vipInfo.append("  余额:"+jsObj.getString("balance"));
                vipInfo.append("\n");
                vipInfo.append("  等级:"+jsObj.getString("level"));
                vipInfo.append("\n");
                vipInfo.append("  生日:"+jsObj.getString("birthday"));
                vipInfo.append("\n");
            } catch (Exception ex) {
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
            // The view is replaced, not appended to, so only the latest member is shown.
            txVipInfo.setText(vipInfo.toString());
        } else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo());
        }
    }
}
