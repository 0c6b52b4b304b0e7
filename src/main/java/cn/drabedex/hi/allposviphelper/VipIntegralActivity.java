/*
 * Lets an operator look up a member by a typed or scanned card number and then deduct a typed
 * number of points from that member. Both requests go out through AllposHttp, and each reply comes
 * back to doIt with a type code. A lookup reply fills the info panel and records vipNo. A
 * deduction reply re-runs the lookup for the same card and shows the points before and after. The
 * field payAmount carries state between the two flows: it is zero for a plain lookup and holds the
 * deducted points afterwards, and a nonzero value makes the refreshed panel show this deduction
 * and be printed.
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

/**
 * Deducts points from a member; doIt receives both the member lookup (type GETVIPINFO) and the deduction
 * result (type VIPPOINTS).
 */
public class VipIntegralActivity extends AppCompatActivity implements AllposDoIt {
    private AllposSalesHelperApp mApp;
    private StringBuffer numList = new StringBuffer();
    private Button curBtn = null;
    private EditText etPayId = null;
    private TextView txVipInfo = null;
    /**
     * Card code taken from the last successful lookup reply; deduction is refused while it is null
     * or empty.
     */
    private String vipNo = null;
    private SoundPool soundPool;
    private int soundID;
    private EditText etPoints = null;
    /**
     * Zero means the next lookup reply is a plain query. A nonzero value means it follows a
     * deduction of that many points and must be labelled and printed.
     */
    private double payAmount;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_integral);
        mApp = (AllposSalesHelperApp) getApplication();
        etPayId = (EditText)findViewById(R.id.allpospayid);
        txVipInfo = (TextView)findViewById(R.id.vipinfolist);
        etPoints = (EditText)findViewById(R.id.allpospayamount);
        setTitle("冲减积分");
    }

    /**
     * Dispatches on the clicked view's id. The OK button clears payAmount first, so its lookup
     * reply is neither labelled as a deduction nor printed.
     */
    public void OnPayClicked (View v) {
        switch (v.getId()) {
            case R.id.allpospayback:
                finish();
                break;
            case R.id.allpospayok:
                mApp.hideIM(etPayId);
                payAmount = 0;
                doSearchVip();
                break;
            case R.id.allpospayscan:
                scanBarCode();
                break;
            case R.id.allposvipintegral:
                doVipIntegral();
                break;
        }
    }

    private void doVipIntegral () {
        // A member must have been looked up first, because the deduction is sent for vipNo, not
        // for the text in the card field.
        if (vipNo == null || vipNo.length() < 1) {
            mApp.showMessage(this, "请先查询会员信息!");
            return;
        }
        long points = mApp.toLong(etPoints.getText().toString());
        // Only zero is rejected here; any other value, including a negative one, is sent as is.
        if (points == 0) {
            mApp.showMessage(this, "请输入有效的积分!");
            return;
        }
        // Kept so that the follow-up lookup in processIntegral shows this amount and triggers
        // printing.
        payAmount = points;
        mApp.debugError("本次要冲减的积分:" + points);
        mApp.waitTips(this, "正在提交积分冲减业务,请稍候...");
        // Sends two new sheet numbers (sale and other types), the current time, a zero amount, the
        // member, the points and a fixed note; the reply arrives in doIt as VIPPOINTS.
        new AllposHttp(mApp, this).vipPoints(
                AllposContents.SHEETTYPE.SALE.getNewSheetNo(mApp),
                mApp.getSysDate("yyy-MM-dd HH:mm:ss"),
                AllposContents.SHEETTYPE.OTHER.getNewSheetNo(mApp),
                0.0, vipNo, points, "手动冲减积分");
    }

    /**
     * Prints whatever text the info panel holds, so it reflects the most recent lookup reply; it
     * is reached only from processVipInfo when payAmount is nonzero.
     */
    private void printVipInfo () {
        String data = txVipInfo.getText().toString();
        if (data == null || data.length() < 1) {
            mApp.MessageBox(this, "提示", "请先查询会员信息!");
            return;
        }
        PrintData printData = new PrintData(this,
                mApp.getPrinterName(), mApp.getPrinterAddress(), null);
        printData.printSheet(mApp, "会员冲减积分", data);
    }

    private void doSearchVip () {
        String tmp = etPayId.getText().toString();
        if (tmp.length() < 1) {
            mApp.MessageBox(this, "提示", "请先输入会员卡号或扫描会员卡!");
            return;
        }
        mApp.waitTips(this, "正在查询会员信息,请稍候...");
        // The reply arrives in doIt with type GETVIPINFO.
        new AllposHttp(mApp, this).getVipInfo(tmp);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // A result without an intent, for example a scan that returned nothing, is ignored.
        if (data == null) return;
        switch (requestCode) {
            case AllposContents.SCANBAROCDE:
                String tmpStr = data.getStringExtra("Barcode");
                if (tmpStr != null) {
                    etPayId.setText(tmpStr);
                    // A scanned card is a plain lookup, like the search button.
                    payAmount = 0;
                    doSearchVip();
                }
                break;
        }
    }

    private void scanBarCode () {
        Intent intent = new Intent(this, CaptureActivity.class);
        this.startActivityForResult(intent, AllposContents.SCANBAROCDE);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean ok = false;

        Intent it = new Intent(android.content.Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The share item here only closes the screen.
        if (id == R.id.menu_share) {
            finish();
            ok = true;
        } else {
            ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    public void doIt (int type, boolean isok, String data) {
        // When isok is false the request itself failed and data holds the error text. Otherwise
        // the reply's own status decides whether it is routed by type or shown as an error.
        AllposRtnMsg rtnMsg = new AllposRtnMsg(data, false);
        mApp.waitTips(this, "");
        if (isok) {
            if (rtnMsg.isOk()) {
                if (type == AllposContents.GETVIPINFO) {
                    // Clears the card field after a successful lookup; processIntegral refills it
                    // from vipNo for the refresh.
                    etPayId.setText("");
                    processVipInfo(data);
                } else if (type == AllposContents.VIPPOINTS) {
                    processIntegral(data);
                }
            } else {
                mApp.MessageBox(this, "查询异常", rtnMsg.getMsgInfo());
            }
        } else {
            mApp.MessageBox(this, "查询失败", data);
        }
    }
    /**
     * Puts vipNo back into the card field and starts a new lookup before reporting the result.
     * Because payAmount still holds the deducted points, that lookup's reply will be printed.
     * Example: deducting 50 sets payAmount to 50, and the refreshed panel shows 本次积分:50.0 followed
     * by the member's current total.
     */
    private void processIntegral (String info) {
        AllposRtnMsg rtnMsg = new AllposRtnMsg(info, false);
        etPayId.setText(vipNo);
        doSearchVip();
        if (rtnMsg.isOk()) {
            try {
                JSONObject jsObj = rtnMsg.getBiz();
                // Both values come from the reply's business object; a missing key throws and
                // lands in the catch below.
                mApp.MessageBox(this, "积分冲减成功", "冲减前积分:" + jsObj.getString("pointsOfPreTrade") + "\n冲减后积分:" + jsObj.getString("pointsOfPostTrade"));
            } catch (Exception ex) {
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
        } else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo());
        }
    }

    private void processVipInfo (String info) {
        AllposRtnMsg rtnMsg = new AllposRtnMsg(info, false);
        StringBuffer vipInfo = new StringBuffer();
        if (rtnMsg.isOk()) {
            try {
                JSONObject jsObj = rtnMsg.getBiz();
                // Updates vipNo from the reply, so a later deduction targets this member.
                vipNo = jsObj.getString("code");
                vipInfo.append("  卡号:" + vipNo);
                vipInfo.append("\n");
                vipInfo.append("  姓名:" + jsObj.getString("name"));
                vipInfo.append("\n");
                vipInfo.append("  性别:" + jsObj.getString("sex"));
                vipInfo.append("\n");
                vipInfo.append("  号码:" + jsObj.getString("mobile"));
                vipInfo.append("\n");
                vipInfo.append("  储值:" + jsObj.getString("balance"));
                vipInfo.append("\n");
                // A plain lookup shows the single points total. After a deduction, the double
                // payAmount is appended as text, for example 50.0, ahead of the cumulative total.
                if (payAmount == 0.0) {
                    vipInfo.append("  积分:" + jsObj.getString("points"));
                    vipInfo.append("\n");
                } else {
                    vipInfo.append("  本次积分:" + payAmount);
                    vipInfo.append("\n");
                    vipInfo.append("  累计积分:" + jsObj.getString("points"));
                    vipInfo.append("\n");
                }
                vipInfo.append("  等级:" + jsObj.getString("level"));
                vipInfo.append("\n");
                vipInfo.append("  生日:" + jsObj.getString("birthday"));
                vipInfo.append("\n");
            } catch (Exception ex) {
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
            // Runs even if parsing threw partway, so the panel then holds only the lines appended
            // before the failing key.
            txVipInfo.setText(vipInfo.toString());
        } else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo());
        }
        // Prints only after a deduction, once the refreshed panel text is set.
        if (payAmount != 0) {
            printVipInfo();
        }
    }
}
