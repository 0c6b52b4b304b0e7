/*
 * Undoes a sale payment that is recorded on this device. The user types a trade number or picks
 * one from the ten newest local sales, and searchSheet looks it up in the local sale records. That
 * lookup fills the shared fields for payment type, amount, flow number and card. undoSheet then
 * sends a member-card revoke or a refund request, chosen by payment name, or saves the undo at
 * once for any other payment type. Server replies return through doIt, and a successful undo reply
 * leads to saveSheet, which writes the local undo record, reports the negative amount to the POS
 * and prints the shown details, so searchSheet must run before undoSheet.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.HashMap;

public class UnFastpayActivity extends AppCompatActivity implements AllposDoIt {

    private AllposSalesHelperApp mApp;
    private int soundID;
    private SoundPool soundPool;
    private StringBuffer numList = new StringBuffer();
    private Button curBtn = null;
    private EditText etPayId = null;
    private TextView txVipInfo = null;
    /**
     * Set from n_amount of the last row found by searchSheet and zeroed before each search; it is
     * the refund amount sent to the server and is reported negated by posSales.
     */
    private double payAmount =0;
    /**
     * Set only when the found row was paid by member card; for other payment types it keeps
     * whatever value it had before.
     */
    private String vipNo =null;
    /**
     * Flow number (c_flowno) of the last row found by searchSheet, or null when the search found
     * nothing; undoSheet refuses to run without it and saveSheet finds the original record by it.
     */
    private String outTradeSheetNo =null;
    private TextView txRules = null;
    /**
     * payType holds the payment name (c_payname) that picks the undo route in undoSheet; payTypeId
     * holds the payment type code (c_paytype) handed to posSales.
     */
    private String payType;
    private String payTypeId;
    private String sheetNo; //销售流水号
    private EditText edtDoPayId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_fastpay);
        mApp = (AllposSalesHelperApp)getApplication() ;
        etPayId = (EditText)findViewById(R.id.allpospayid);
        txVipInfo = (TextView) findViewById(R.id.vipinfolist);
        edtDoPayId = (EditText)findViewById(R.id.edt_allposdopayid);
        this.setTitle("消费撤销");
    }

    public void OnPayClicked(View v){
        switch (v.getId()) {
            case R.id.allpospayback:
                finish();
                return;
            case R.id.allpossearch:
                mApp.hideIM(etPayId);//隐藏虚拟键盘
                // Zeroed first so that a search with no match does not keep the previous amount.
                payAmount = 0.00;
                searchSheet();
                break;
            case R.id.allposvipundo:
                undoSheet();
                break;
            case R.id.btn_getdosheetlist:
                showLastDoSheetList();
                break;
        }
    }

    public void undoSheet(){
        // The flow number taken from the last search, not the typed sheet number, decides whether
        // anything can be undone.
        if(outTradeSheetNo != null && outTradeSheetNo.length() >= 1) {
            mApp.waitTips(this, "正在提交交易撤消请求,请稍候...");
            // Member card revokes by card and flow number, the two refund routes differ only by
            // the last flag (0 or 1), and any other payment type has no server step, so the local
            // undo is saved directly.
            if ("会员卡支付".equals(payType)) {
                new AllposHttp(mApp, this).vipRevoke(vipNo, outTradeSheetNo);
            }else if ("微信支付".equals(payType)){
                new AllposHttp(mApp, this).saleRefund(mApp.getPayShopId(),payAmount, outTradeSheetNo, 0);
            }else if ("支付宝支付".equals(payType)){
                new AllposHttp(mApp, this).saleRefund(mApp.getPayShopId(),payAmount, outTradeSheetNo, 1);
            } else {
                mApp.waitTips(this, "");
                saveSheet();
            }
        }else{
            mApp.MessageBox(this,"提示","请先输入或选择有效的业务单号!");
        }
    }

    private void posSales(String sheetNo, String payAccId, String payAccName, String payType, double payAmount){
        //更新pos消费信息
        new AllposPayCenter(mApp,this,this).posSales("B", payAccId,payAccName,payType,payAmount*-1,sheetNo);
    }

    public void saveSheet() {
        DbService db = new DbService(this);
        SheetPayInfo sheetPayInfo = new SheetPayInfo(mApp, db, AllposContents.SHEETTYPE.SALE.getSheetType());
        // The original sale is found by flow number; single quotes are doubled so a ' inside the
        // number stays part of the SQL string literal.
        String sql = " where c_flowno='" + outTradeSheetNo.replace("'", "''") + "'";
        int rs = sheetPayInfo.retrieveWithNoSheetNo(db, sql);
        // One row is the original sale alone; more than one row with the same flow number is taken
        // as an earlier undo already saved, so the undo is refused.
        if (rs > 1){
            mApp.MessageBox(this, "提示", "该单据已撤消过，不能重复撤消!");
        }else if(rs > 0) {
            // The undo record gets a new OTHER-type sheet number.
            sheetNo = AllposContents.SHEETTYPE.OTHER.getNewSheetNo(mApp);
            sheetPayInfo.undoSheet(sheetNo, "撤消交易");
            sheetPayInfo.finished();
            // The save result only changes the message; the POS update and printing below run
            // either way.
            if (sheetPayInfo.save()) {
                mApp.MessageBox(this, "提示", "撤消交易成功!");
            } else {
                mApp.MessageBox(this, "提示", "交易已撤销,但本机保存撤消记录失败:" + sheetPayInfo.getErrorText());
            }
            posSales(sheetPayInfo.getSheetNo(),vipNo,vipNo,payTypeId,payAmount);
            // Prints the text that searchSheet put into txVipInfo.
            printInfo();
        } else {
            // With no local row, nothing is saved, reported to the POS or printed.
            mApp.MessageBox(this, "提示", "交易已撤销,但本机无该交易的明细信息,交易撤消记录将不会保存在本机(可通过会员云端查询)");
        }
        db.close();
    }

    private void searchSheet() {
        StringBuffer sb = new StringBuffer();
        String tmp = edtDoPayId.getText().toString();
        if(tmp== null || tmp.length() < 1){
            mApp.MessageBox(this, "提示", "请先输入/选择业务单号");
            return;
        }
        // Looks up by sheet number (c_sheetno), whereas saveSheet later looks up by the flow
        // number read from these rows.
        String sql = " where c_sheetno='" + tmp.replace("'", "''") + "'";
        // A number with no local rows leaves nothing to undo.
        outTradeSheetNo = null;
        try {
            DbService db = new DbService(this);
            SheetPayInfo sheetPayInfo = new SheetPayInfo(mApp, db, AllposContents.SHEETTYPE.SALE.getSheetType());
            if (sheetPayInfo.retrieveWithNoSheetNo(db, sql) > 0) {
                ArrayList<HashMap<String, String>> details = sheetPayInfo.getDetails();
                // Each row overwrites the shared payment fields, so with several rows the last one
                // decides what undoSheet acts on, while the text lists every row.
                for (int i = 0; i < details.size(); i++) {
                    HashMap<String, String> detail = details.get(i);
                    payType = detail.get("c_payname");
                    payTypeId = detail.get("c_paytype");
                    payAmount = mApp.toDouble(detail.get("n_amount"));
                    outTradeSheetNo =detail.get("c_flowno");
                    sb.append("单号:" + detail.get("c_sheetno") + "\n" +
                            "金额:" + detail.get("n_amount") + "\n"+
                            "消费时间:" + detail.get("d_paytime") + "\n");
                    sb.append("支付方式:" + detail.get("c_payname")+ "\n"+"支付流水号:"+outTradeSheetNo);
                    if("会员卡支付".equals(payType)){
                        vipNo = detail.get("c_payid");
                        sb.append("\n"+"会员卡号:"+vipNo);
                    }
                }
            }
            db.close();
            // With no matching row the text view is set to an empty string.
            txVipInfo.setText(sb.toString());
        }catch (Exception ex) {
            // Any exception is only logged, and the text view keeps its previous content.
            ex.printStackTrace();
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
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        int id = item.getItemId();
        if(id == R.id.menu_share){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void doIt(int inType, boolean isDone, String msgInfo) {
        // A null reply is dropped before anything is shown.
        if(msgInfo == null) return;
        AllposRtnMsg rtnMsg = new AllposRtnMsg(msgInfo,false);
        mApp.waitTips(this,"");
        if(isDone) {
            if(rtnMsg.isOk()) {
                switch (inType) {
                    // ALLPOSUNDOIT replies come from the revoke and refund requests sent by
                    // undoSheet; only these lead to the local save.
                    case AllposContents.ALLPOSUNDOIT:
                        saveSheet();
                        break;
                    case AllposContents.GETVIPINFO:
                        etPayId.setText("");
                        break;
                }
            }else {
                // An ALLPOSUNDOIT reply not marked ok is still treated as success if its message contains
                // "操作成功", and the local undo is saved.
                if(rtnMsg.getMsgInfo().contains("操作成功") && inType == AllposContents.ALLPOSUNDOIT){
                    saveSheet();
                }else {
                    mApp.MessageBox(this, "查询异常", rtnMsg.getMsgInfo());
                }
            }
        }else {
            mApp.MessageBox(this, "查询失败", msgInfo);
        }
    }

    private void printInfo(){
        PrintData printData = new PrintData(this,mApp.getPrinterName(),mApp.getPrinterAddress(),
                null);
        printData.printSheet(mApp,"消费撤销",txVipInfo.getText().toString());

    }

    //*****************************************************
    //** 功能描述: 显示历史订单列表
    //*****************************************************
    private void showLastDoSheetList(){
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> datas = new ArrayList<String>();
        // Selects at most the ten newest local sale rows with a positive amount, leaving out rows
        // whose remark starts with 撤消 or 充值.
        String sql = " where n_amount>0 and c_remark not like '撤消%' and  c_remark not like '充值%'" +
                "  order by d_paytime desc limit 0,10 ";
        try {
            DbService db = new DbService(this);
            SheetPayInfo sheetPayInfo = new SheetPayInfo(mApp, db, AllposContents.SHEETTYPE.SALE.getSheetType());
            if (sheetPayInfo.retrieveWithNoSheetNo(db, sql) > 0) {
                ArrayList<HashMap<String, String>> details = sheetPayInfo.getDetails();
                for (int i = 0; i < details.size(); i++) {
                    HashMap<String, String> detail = details.get(i);
                    ids.add(detail.get("c_sheetno"));
                    names.add("单号:" + detail.get("c_sheetno") + "\n" +
                            "金额:" + detail.get("n_amount") + "\n"+
                            "消费时间:" + detail.get("d_paytime") + "\n"+
                            "-------------");
                }
            }
            db.close();
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        int rsSize = ids.size();
        // An empty list, including one left empty by a query exception, only shows a message.
        if(rsSize < 1){
            mApp.MessageBox(this, "提示", "本机无可撤消充值记录!");
        }else {
            showList("请选择业务流水号", names.toArray(new String[rsSize]), ids.toArray(new String[rsSize]), AllposContents.GETDOSHEETLIST);
        }
    }

    //*****************************************************
    //** 功能描述: 显示动态列表框
    //*****************************************************
    void showList(String title,final String[] items, final String [] itemids,final int type){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int which){
                switch (type){
                    case AllposContents.GETDOSHEETLIST:
                        // Picking an entry fills the number field and runs searchSheet at once, so
                        // the details appear without pressing search.
                        edtDoPayId.setText(itemids[which]);
                        searchSheet();
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
