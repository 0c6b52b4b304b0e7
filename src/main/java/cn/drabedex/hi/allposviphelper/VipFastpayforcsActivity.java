/*
 * Deducts uses from a member's prepaid count-based service items. A card number, typed or scanned,
 * is looked up. processVipInfo shows the member's details and at once requests the member's
 * service list, which processServiceList appends and caches in lastItemList. The rule button turns
 * that cached JSON into a picker whose choice sets payItemId, itemName and itemQty. The deduct
 * button checks the member, quantity and item, makes a sheet number and submits. Every server
 * reply comes back through doIt, keyed by request type; a successful deduction prints a receipt
 * and then clears all state.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 会员卡快速计次消费
 *
 */
public class VipFastpayforcsActivity extends AppCompatActivity implements AllposDoIt {

    private StringBuffer numList = new StringBuffer();
    private Button curBtn = null;
    private EditText etPayId = null;
    private TextView txVipInfo = null;
    /**
     * payQty is the number of uses to deduct. It is set to 1 on each lookup and taken from
     * edtRechargeQty only when a deduction passes its checks.
     */
    private long payQty = 0;
    private AllposSalesHelperApp mApp;
    /**
     * vipNo is null before the first lookup and "" after resetSheet; the checks treat both as "no
     * member".
     */
    private String vipNo = null;
    /**
     * payItemId is the id of the service item chosen in the picker; it is empty until a choice is
     * made and is cleared by a new lookup or a reset.
     */
    private String payItemId = "";
    private SoundPool soundPool;
    private int soundID;
    private TextView txRules = null;
    private EditText edtRechargeQty = null;

    private String itemName;
    /**
     * itemQty is the balance of the chosen item, parsed from the picker data, and is used only to
     * print the remaining count.
     */
    private long itemQty;
    /**
     * sheetNo is made when a deduction is submitted and printed on the receipt. processVipInfo
     * also shows it as a header while it is non-empty.
     */
    private String sheetNo;

    /**
     * lastItemList holds the raw JSON of the last service-list reply. It is null before any lookup
     * and "" after a reset.
     */
    private String lastItemList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_fastpayforcs);
        mApp = (AllposSalesHelperApp) getApplication();
        etPayId = (EditText) findViewById(R.id.allpospayid);
        txVipInfo = (TextView) findViewById(R.id.vipinfolist);
        txRules = (TextView) findViewById(R.id.info_ruletips);
        edtRechargeQty = (EditText) findViewById(R.id.edt_allpospayamount);
        // The member text can grow long once service entries are appended, so the view is made
        // scrollable.
        txVipInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        setTitle("会员扣次");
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
                // Each new lookup starts again from a deduction of one use.
                payQty=1;
                doSearchVip();
                break;
            case R.id.allpospayback:
                finish();
                break;
            case R.id.allposviprechargecs:       //扣次
                doVipIntegral();
                break;
            case R.id.btn_rechargerule:
                // The cached service list is parsed again locally instead of querying the server.
                // It is handled as GETRECHARESERVICELIST so that only usable items are offered.
                if (lastItemList!=null && lastItemList.length()>=1) {
                    processList("请选择扣次项目", lastItemList, AllposContents.GETRECHARESERVICELIST);
                } else {
                    // After a reset, both vipNo and lastItemList are empty, so the user is asked
                    // to look up a member first.
                    if (vipNo==null || vipNo.length()<1) {
                        mApp.MessageBox(this, "请先查询会员信息!", "");
                    } else {
                        mApp.MessageBox(this, "当前会员无有效的计次服务项目信息!", "");
                    }
                }
                break;
            default:
                break;
        }
    }

    //处理扣次
    private void doVipIntegral() {
        // The checks run in a fixed order: member, then quantity, then item. Only the first
        // failing check is reported.
        if (vipNo==null || vipNo.length()<1) {
            mApp.showMessage(this,"请先查询会员信息!");
        } else {
            // Any parsed value below 1 is rejected; for example, "0" or "-2" shows the quantity
            // prompt.
            long qty=mApp.toLong(edtRechargeQty.getText().toString());
            if (qty<1) {
                mApp.showMessage(this, "请输入有效的扣次数量!");
            } else {
                if (payItemId==null || payItemId.length()<1) {
                    mApp.showMessage(this, "请先选择扣次项目!");
                } else {
                    payQty=qty;
                    // The sheet number is made before the request so the same number can be
                    // printed on the receipt after success.
                    sheetNo = AllposContents.SHEETTYPE.OTHER.getNewSheetNo(mApp);
                    vipPayCs();
                }
            }
        }
    }

    /**
     * 会员消费
     */
    private void vipPayCs() {
        mApp.waitTips(this, "正在提交次卡消费请求,请稍候...");
        // This activity is passed as the AllposDoIt receiver, and doIt's VIPPAYFORCS branch
        // handles a successful deduction.
        new AllposHttp(mApp, this).vipPayCs(vipNo, payQty, sheetNo, payItemId);
    }

    /**
     * 打印会员信息
     */
    private void printVipInfo() {
        String data = txVipInfo.getText().toString();
        if (data != null && data.length() >= 1) {
            PrintData printData = new PrintData(VipFastpayforcsActivity.this, mApp.getPrinterName(), mApp.getPrinterAddress(), null);
            printData.printSheet(mApp, "会员信息", data);
        } else {
            mApp.MessageBox(VipFastpayforcsActivity.this, "提示", "请先查询会员信息!");
        }
    }

    /**
     * 查询用户
     */
    private void doSearchVip() {
        // The text is sent exactly as typed, without trimming; only an empty field is refused.
        String tmp = etPayId.getText().toString();
        if (tmp.length() < 1) {
            mApp.MessageBox(this, "提示", "请先输入会员卡号或扫描会员卡!");
        } else {
            mApp.waitTips(this, "正在查询会员信息,请稍候...");
            new AllposHttp(mApp, this).getVipInfo(tmp);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any returned intent with a "Barcode" extra starts a
        // lookup.
        if (data != null && requestCode == AllposContents.SCANBAROCDE) {
            String tmpStr = data.getStringExtra("Barcode");
            if (tmpStr != null) {
                etPayId.setText(tmpStr);
                payQty=1;
                doSearchVip();
            }
        }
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

    //复位交易状态
    private void resetSheet() {
        // resetSheet clears everything after a successful deduction, so the next deduction needs a
        // new lookup and a new item choice. The quantity field goes back to 1.
        sheetNo="";
        vipNo="";
        payItemId="";
        itemName="";
        itemQty=0;
        payQty=1;
        lastItemList="";
        txVipInfo.setText("");
        txRules.setText("");
        edtRechargeQty.setText("1");
    }

    @Override
    public void doIt(int type, boolean isOk, String data) {
        // A null reply is dropped without clearing the wait tip or showing anything.
        if (data != null) {
            AllposRtnMsg rtnMsg=new AllposRtnMsg(data,false);
            mApp.waitTips(this, "");
            // isOk reports whether the request itself succeeded, while rtnMsg.isOk() reports the
            // server's status. Each failure is shown under its own title.
            if (isOk) {
                if (rtnMsg.isOk()) {
                    switch (type) {
                        case AllposContents.GETVIPINFO:
                            // The card field is cleared so the next scan or typed number starts
                            // empty.
                            etPayId.setText("");
                            // 新查询的会员须重新选择扣次项目
                            payItemId="";
                            // The rule text from the previous member's choice is cleared to match
                            // the reset item id.
                            txRules.setText("");
                            processVipInfo(data);
                            break;
                        case AllposContents.GETRECHARESERVICELIST:
                            processList("请选择扣次项目", data, AllposContents.GETRECHARESERVICELIST);
                            break;
                        case AllposContents.GETRECHARESERVICELISTFORVIP:
                            // The service list is appended below the member details already
                            // written by processVipInfo.
                            processServiceList(data);
                            break;
                        case AllposContents.VIPPAYFORCS:
                            // The receipt is printed before resetSheet, because printSheet reads
                            // sheetNo, vipNo, itemName, payQty and itemQty, which the reset
                            // clears.
                            printSheet();
                            resetSheet();
                            mApp.MessageBox(this, "提示", "次卡消费成功!");
                            break;
                    }
                } else {
                    mApp.MessageBox(this, "查询异常", rtnMsg.getMsgInfo());
                }
            } else {
                mApp.MessageBox(this, "查询失败", data);
            }
        }
    }

    /**
     * 处理会员拥有的次卡服务项目
     * @param info  返回JSON串
     */
    private void processServiceList(String info) {
        // The raw reply is cached before the status check, so the rule button later parses
        // whatever came back, including a failed reply.
        AllposRtnMsg rtnMsg=new AllposRtnMsg(info,true);
        lastItemList=info;
        if (rtnMsg.isOk()) {
            try {
                JSONArray jsArray=rtnMsg.getBizArray();
                for (int i=0; i<jsArray.length(); i++) {
                    JSONObject jsItem=jsArray.getJSONObject(i);
                    // Each entry adds two lines. For example, openingBalance 10 and balance 7 give
                    // the item name and purchase time with "10" bought, then "7" remaining and the
                    // expiry time.
                    txVipInfo.append(jsItem.getString("name") + "," + jsItem.getString("buyTime") + "购买" + jsItem.getLong("openingBalance")
                            + "次\n当前剩余" + jsItem.getLong("balance") + "次,有效期至" + jsItem.getString("expirationTime") + ";\n");
                }
                if (jsArray.length()>0) {
                    txVipInfo.append("\n");
                } else {
                    txVipInfo.append("当前会员无充次记录\n");
                }
            } catch (Exception ex) {
                // A malformed entry stops the loop, and the entries already appended stay visible.
                ex.printStackTrace();
            }
        }
    }

    /**
     * 打印会员信息
     */
    private void printInfo() {
        printInfo("会员信息", txVipInfo.getText().toString());
    }
    private void printInfo(String title, String data) {
        PrintData printData = new PrintData(VipFastpayforcsActivity.this, mApp.getPrinterName(), mApp.getPrinterAddress(), null);
        printData.printSheet(mApp, title, data);
    }

    /**
     * 打印消费单
     */
    private void printSheet() {
        // The remaining count is worked out locally as itemQty minus payQty; for example, a
        // balance of 5 with 2 deducted prints 3.
        printInfo("会员次卡消费","单号:"+sheetNo+"\n卡号:"+vipNo+"\n项目:"+itemName+"\n扣减数量:"+payQty+"次\n剩余数量:"+(itemQty-payQty)+"次");
    }

    /**
     * 获取会员拥有的次卡服务项目
     * @param vipNo 会员卡号
     */
    private void getVipServiceList(String vipNo) {
        mApp.waitTips(this, "正在查询会员次卡信息,请稍候...");
        new AllposHttp(mApp, this).getRechargeServicelist(vipNo);
    }

    /**
     * 处理会员信息
     * @param info  返回JSON串
     */
    private void processVipInfo(String info) {
        // vipNo comes from the reply's "code" field, not from the text the user typed.
        AllposRtnMsg rtnMsg=new AllposRtnMsg(info,false);
        StringBuffer vipInfo = new StringBuffer();
        if (rtnMsg.isOk()) {
            try {
                JSONObject jsObj=rtnMsg.getBiz();
                vipNo=jsObj.getString("code");
                // sheetNo is non-empty only after a submit that did not succeed, because success
                // resets it. The next lookup then shows that number as a header.
                if (sheetNo != null && sheetNo.length() > 0) {
                    vipInfo.append("交易流水号:" + sheetNo);
                    vipInfo.append("\n");
                }
                vipInfo.append("  卡号:"+vipNo);
                vipInfo.append("\n");
                vipInfo.append("  姓名:"+jsObj.getString("name"));
                vipInfo.append("\n");
                vipInfo.append("  性别:"+jsObj.getString("sex"));
                vipInfo.append("\n");
                vipInfo.append("  号码:"+jsObj.getString("mobile"));
                vipInfo.append("\n");
                vipInfo.append("  积分:"+jsObj.getString("points"));
                vipInfo.append("\n");
                vipInfo.append("  等级:"+jsObj.getString("level"));
                vipInfo.append("\n");
                vipInfo.append("  生日:"+jsObj.getString("birthday"));
                vipInfo.append("\n");
                vipInfo.append("\n***充次情况***\n");
                // The service-list request is sent only when every field above was read. The list
                // reply appends to the view, so the member text set below must be in place before
                // the list arrives.
                getVipServiceList(vipNo);
            } catch (Exception ex) {
                ex.printStackTrace();
                mApp.MessageBox(this, "查询数据不完整", ex.getMessage());
            }
            txVipInfo.setText(vipInfo.toString());
        } else {
            mApp.MessageBox(this, "提示", rtnMsg.getMsgInfo());
        }
    }

    /**
     * 处理查询结果
     *
     * @param jsonStr 要处理的内容
     */
    private void processList(String title, String jsonStr, int type) {
        // The three lists run in parallel: the same index gives a row's id, its display text and
        // its "name|balance" data.
        ArrayList<String> itemids=new ArrayList<String>();
        ArrayList<String> items=new ArrayList<String>();
        ArrayList<String> itemdata=new ArrayList<String>();

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject jsmsobj = jsonObject.getJSONObject("msg");
            // A flag of 0 means success. Otherwise the text shown comes from a top-level "message"
            // key; if that key is absent, the exception is only logged.
            if (jsmsobj.getInt("flag") == 0) {
                JSONArray pJson = jsonObject.getJSONArray("biz");
                long qty;
                switch (type) {
                    case AllposContents.GETRECHARESERVICELIST:
                        for (int i = 0; i < pJson.length(); i++) {
                            JSONObject jsObj = pJson.getJSONObject(i);
                            qty=jsObj.getLong("balance");
                            // Only items with at least one use left that are not revoked are
                            // offered; a balance of 0 or revoke true is skipped.
                            if (qty>=1 && !jsObj.getBoolean("revoke")) {
                                itemids.add(jsObj.getString("id"));
                                // The "name|balance" string is what showList splits when a row is
                                // picked.
                                itemdata.add(jsObj.getString("name") + "|" + qty);
                                items.add("项目:" + jsObj.getString("name") + " 剩余" + qty + "次,有效期至:" + jsObj.getString("expirationTime") + "\n******************");
                            }
                        }
                        break;
                    case AllposContents.GETPAYMENTS:
                        for (int i = 0; i < pJson.length(); i++) {
                            JSONObject jsObj = pJson.getJSONObject(i);
                            // Payment entries use their code as both the id and the data.
                            itemids.add(jsObj.getString("code"));
                            itemdata.add(jsObj.getString("code"));
                            items.add(jsObj.getString("name"));
                        }
                        break;
                }
                int len=items.size();
                // An empty result still opens the dialog, showing the title and no rows.
                showList(title, items.toArray(new String[len]), itemids.toArray(new String[len]), itemdata.toArray(new String[len]),type);
            } else {
                mApp.MessageBox(this, "获取失败", jsonObject.getString("message"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示查询结果
     *
     * @param items   要显示的内容
     * @param itemids 内容值序列
     */
    void showList(String title, final String[] items, final String[] itemids, final String[] data, final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // -1 leaves no row preselected.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (type) {
                    case AllposContents.GETRECHARESERVICELIST:
                        payItemId=itemids[which];
                        // 格式: 项目名|剩余次数
                        String[] udata=data[which].split("\\|");
                        itemName=udata[0];
                        itemQty = mApp.toLong(udata[1]);
                        // The full row text is shown as the chosen rule.
                        txRules.setText(items[which]);
                        break;
                }
                // The dialog closes on the first tap, so one tap makes the choice.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
