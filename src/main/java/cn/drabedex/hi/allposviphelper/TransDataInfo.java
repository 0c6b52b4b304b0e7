package cn.drabedex.hi.allposviphelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

public class TransDataInfo extends AsyncTask<String, String, String> {
    /**
     * Local store built from the context in the constructor. Most sync methods write through this
     * field rather than their localDb parameter; doInBackground passes this same object as that
     * parameter, so both name one store.
     */
    private DbService db;
    /**
     * Replaced with a new instance at the start of every doInBackground run; it opens the server
     * connection through CONN and runs the schema check through upGrade.
     */
    private ConnectionClass connectionClass;         //Connection Class Initialization
    private AllposSalesHelperApp app;
    /**
     * Used for dialogs in the built-in handler and for opening the SQL script assets in execSQL.
     */
    private Context context = null;     //当前的context
    /**
     * Target of every sendLog message: the Handler passed to the constructor, or the built-in
     * handler when none was passed.
     */
    private Handler recvHandler = null;
    /**
     * Read only in test mode: when isTest is set and this is non-empty, doInBackground connects
     * here instead of to app.getDbServerUrl().
     */
    private String dbUrl = null;
    /**
     * Job codes that doInBackground runs in array order; a code that matches no branch is only
     * written to the debug log.
     */
    private String[] transList;
    public final static String DATA_USER = "DATA_USER";               //下载用户信息
    public final static String DATA_GOODS   = "DATA_GOODS";             //下载商品信息
    public final static String DATA_PRICE   = "DATA_PRICE";             //批发价
    public final static String DATA_STOCK   = "DATA_STOCK";             //仓库资料
    public final static String DATA_PARM    = "DATA_PARM";              //参数信息
    public final static String DATA_STOCKQTY= "DATA_STOCKQTY";          //库存信息
    public final static String DATA_SHEET   = "DATA_SHEET";             //回传单据
    public final static String DATA_SHEETGET= "DATA_SHEETGET";          //查询单据状态
    public final static String DATA_SHEETAPP= "DATA_SHEETAPP";          //审核
    public final static  String DATA_GETPRICE = "DATA_GETPRICE";          //获取商品实时价格和库存
    public final static  String DATA_PDALL   = "DATA_PDALL";             //全部盘点单回传
    public final static String DATA_GETPDPC = "DATA_GETPDPC";           //获取盘点批次资料(根据仓库)
    /**
     * The string value does not follow the DATA_ pattern of its siblings, so callers must pass
     * this constant itself; doInBackground compares codes by value with equals.
     */
    public final static String DATA_GETPDINIT = "DATAPDINIT";           //初始化盘点数据
    public final static String DATA_TEST    = "DATA_TEST";              //测试数据库
    public final static String DATA_MAN     = "DATA_MAN";               //业务员
    public final static String DATA_CUST    = "DATA_CUST";              //客户
    public final static String DATA_PD      = "DATA_PD";                //上传盘点信息
    public final static String DATA_MYGOODS = "DATA_MYGOODS";           //盘点通过档案上传
    public final static String DATA_DATAGRANT = "DATA_DATAGRANT";        //数据权限
    /**
     * Downloads the pick plan of each sheet number in sheetNoList into local tables.
     */
    public final static String DATA_PICKSHEET = "DATA_PICKSHEET";
    /**
     * Message.what codes sent through sendLog. The built-in handler acts on TRANS_ERROR,
     * TRANS_OVER, TRANS_TIPS, TRANS_START, TRANS_STEP and TRANS_SHEETNO; messages with other
     * codes, such as TRANS_DOING, only reach a caller-supplied Handler.
     */
    public final static int TRANS_START = 8;                            //开始
    public final static int TRANS_ERROR = 4;                            //错误
    public final static int TRANS_OVER  = 5;                            //成功
    public final static int TRANS_TIPS  = 7;                            //提示
    public final static int TRANS_DOING = 6;                            //正在操作
    /**
     * Preset into curDoing when the task is built in test mode, so the TRANS_OVER of a connection
     * test carries it as arg1 to the callback.
     */
    public final static int TRANS_DOTEST = 34838;
    public final static int TRANS_SHEETNO =  12;                        //当前单号
    public final static int TRANS_STEP    = 13;                        //正在进行第N步
    /**
     * Stored in curDoing by transGetPrice; the matching TRANS_OVER text is the price and the
     * quantity joined by @.
     */
    public final static  int TRANS_GETPRICE = 14;                        //实时取价及库存
    /**
     * Optional progress view, shown in onPreExecute and hidden in onPostExecute and hideTips; each
     * of those calls is skipped when it is null.
     */
    private View pbbar;
    /**
     * This code and the ones below are written into curDoing by the sheet and count-batch methods,
     * so the callback can tell from arg1 of TRANS_OVER which job produced the result.
     */
    public  final static int TRANS_SHEETUPLOAD  = 9;                    //开始上传单据
    public  final static int TRANS_SHEETAPP     = 10;                   //处理单据
    public  final static int TRANS_SHEETGET     = 11;                   //获取单据状态
    public  final static int TRANS_GETPDPC     = 15;                    //读取PC端盘点批次
    public  final static int TRANS_GETPDINITQTY= 17;                    //读取PC端导入的盘点初始化资料
    /**
     * Also sent as Message.what by transPickSheetGet; the built-in handler has no case for it.
     */
    public final static  int TRANS_PICKSHEET  = 18;                     //处理分拣单
    /**
     * Appended to most incremental server queries so that changed rows arrive in ascending
     * n_maxchange order; the main queries for barcodes, warehouses and data permissions run
     * without it.
     */
    private static final String orderBy = " order by n_maxchange";       //固定排序
    /**
     * Sheet numbers for the DATA_SHEET, DATA_SHEETAPP, DATA_SHEETGET and DATA_PICKSHEET jobs. Only
     * the full constructor sets it, and when it is null those jobs skip their per-sheet loops.
     */
    private String[] sheetNoList;
    /**
     * Job code that sendLog copies into arg1 of each message: 0 by default, TRANS_DOTEST in test
     * mode, and overwritten by the sheet, price and count-batch methods as they start.
     */
    private int curDoing = 0;
    /**
     * Outcome flag that sendLog copies into arg2 as 1 or 0. The built-in handler passes it to the
     * callback as the success argument of TRANS_OVER, so it must be assigned before that message
     * is sent.
     */
    private boolean isProcessOK = false;                                 //是否处理成功
    private boolean isTest = false;
    /**
     * The first five fields come from the price constructor and feed transGetPrice. mTransData
     * comes from the single-string constructor and serves as the stock id for DATA_GETPDPC and as
     * the batch id for DATA_GETPDINIT.
     */
    private String mTransNo,mBranchNo,mItemNo,mSupCust,mOtherArg,mTransData;           //读取实时价格参数
    /**
     * mUnitFactor starts at 1.0 and mDiscount at 0.0 unless the price constructor replaces them;
     * they are passed as the fifth and sixth arguments of the server price function.
     */
    private double mUnitFactor = 1.0,mDiscount;
    /**
     * Text of the last local write failure, taken from db.getErrorText() or from the exception
     * message; several sync methods print it with app.debugInfo when they roll back.
     */
    private String sErrorText = null;
    /**
     * Result callback; when it is null, the built-in handler only shows dialogs and writes logs.
     */
    private AllposDoIt notifyParent = null;
    private String curSheetNo = "";                                     //当前单据
    /**
     * Live price query. There is no progress view or Handler, so messages go to the built-in
     * handler and on to notifyParent. The delegated constructor runs first and sets curDoing and
     * the defaults, and then the price arguments are stored for transGetPrice.
     */
    public TransDataInfo(AllposSalesHelperApp app, Context context,
                         String[] trList,AllposDoIt notifyParent,
                         String transNo,String branchNo,String supCust,String itemNo,String otherArg,
                         double discount,double unitFactor){
        this(app,context,null,null,trList,notifyParent,null,null,false);
        this.mBranchNo = branchNo;
        this.mTransNo  = transNo;
        this.mSupCust  = supCust;
        this.mItemNo   = itemNo;
        this.mOtherArg = otherArg;
        this.mDiscount = discount;
        this.mUnitFactor = unitFactor;
    }
    /**
     * Single-argument jobs, such as reading the count batches of a stock or loading a batch's
     * opening quantities; transData is kept in mTransData for transGetPDPC or transStockInitQty.
     */
    public TransDataInfo(AllposSalesHelperApp app, Context context,
                         String[] trList,AllposDoIt notifyParent,String transData)
    {
        this(app,context,null,null,trList,notifyParent,null,null,false);
        this.mTransData = transData;
    }
    /**
     * Runs trList with a progress view, an optional Handler and a callback; sheetNoList stays
     * null, so the per-sheet jobs do nothing.
     */
    public TransDataInfo(AllposSalesHelperApp app, Context context,
                         View pbbar, Handler iHandler, String[] trList,AllposDoIt notifyParent){
        this(app,context,pbbar,iHandler,trList,notifyParent,null,null,false);
    }
    /**
     * Same as the previous constructor without a callback; with a null Handler the built-in
     * handler only shows dialogs.
     */
    public TransDataInfo(AllposSalesHelperApp app, Context context,
                         View pbbar, Handler iHandler, String[] trList){
        this(app,context,pbbar,iHandler,trList,null,null,null,false);
    }
    /**
     * Connection test with the job list fixed to DATA_TEST. With isTest true, doInBackground stops
     * after reading the account database, reports its name in TRANS_OVER, and connects to dbUrl
     * when that is non-empty.
     */
    public TransDataInfo(AllposSalesHelperApp app, Context context,
                         View pbbar, String dbUrl,boolean isTest,AllposDoIt notifyParent){
        this(app,context,pbbar,null,new String[]{DATA_TEST},notifyParent,dbUrl,null,isTest);
    }
    /**
     * Every other constructor delegates here. A null or empty trList selects the default list of
     * master-data downloads.
     */
    public TransDataInfo(AllposSalesHelperApp app, Context context,
                         View pbbar, Handler iHandler, String[] trList,AllposDoIt notifyParent,
                         String dbUrl,String[] sheetNo,boolean isTest) {
        this.context = context;
        this.pbbar   = pbbar;
        // Each task opens its own DbService on the given context.
        this.db = new DbService(context);
        this.app = app;
        this.isTest = isTest;
        // The initializer of the handler field has already run before this constructor body, so
        // the fallback never stores null.
        if (iHandler == null) {
            this.recvHandler = handler;
        } else {
            this.recvHandler = iHandler;
        }
        this.notifyParent = notifyParent;

        this.dbUrl = dbUrl;
        // Default order: users, customers (with suppliers), goods (with barcodes), prices,
        // warehouses, stock quantities (with prices), parameters, data permissions. DATA_PRICE
        // matches no branch in doInBackground and is only logged there; price rows arrive through
        // the stock-quantity job.
        if (trList == null || trList.length < 1){
            this.transList = new String[]{DATA_USER, DATA_CUST,DATA_GOODS, DATA_PRICE,
                    DATA_STOCK,DATA_STOCKQTY,DATA_PARM,DATA_DATAGRANT};
        }else{
            this.transList = trList;
        }
        // Test mode marks messages with TRANS_DOTEST; otherwise curDoing starts at 0 until a job
        // method changes it.
        if (this.isTest){
            curDoing = TRANS_DOTEST;
        }else{
            curDoing = 0;
        }
        this.sheetNoList = sheetNo;
    }
    /**
     * Fallback receiver built with the no-argument Handler constructor, which binds it to the
     * Looper of the thread that creates this task, so these cases run on that thread and not on
     * the background thread.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            app.debugInfo("Handle:" + msg.what + ",data=" + msg.obj);
            switch (msg.what) {
                // Errors are shown to the user but do not reach the callback; only TRANS_OVER,
                // TRANS_STEP and TRANS_SHEETNO are forwarded.
                case TRANS_ERROR:
                    app.debugError("TRANS_ERROR->" + msg.obj);
                    app.showMessage(context, (String) msg.obj);
                    break;
                // TRANS_OVER reaches the callback with arg1 as the job code and arg2 as the
                // success flag.
                case TRANS_OVER:
                    app.debugInfo("结束了!!");
                    if (notifyParent != null){
                        app.debugInfo("发送请求了,请求ID为:" + msg.arg1);
                        // sendLog put curDoing and isProcessOK into arg1 and arg2 when the message
                        // was sent, so later changes by the background thread do not reach here.
                        notifyParent.doIt(msg.arg1,msg.arg2 == 1,(String)msg.obj);
                    }
                    break;
                // Opens a message box; the sheet, price and batch jobs use this for server SQL
                // errors.
                case TRANS_TIPS:
                    app.MessageBox(context,"提示",(String)msg.obj);
                    break;
                // Shows a waiting tip with the text. Each job's TRANS_START replaces the previous
                // tip, and onPostExecute clears it through hideTips.
                case TRANS_START:
                    app.debugError((String)msg.obj);
                    app.waitTips(context,(String)msg.obj);
                    break;
                // Step texts reach the callback with success set to true, whatever the current
                // value of isProcessOK.
                case TRANS_STEP:
                    if (notifyParent != null){
                        notifyParent.doIt(TRANS_STEP,true,(String)msg.obj);
                    }
                    break;
                // Tells the callback which sheet number the following messages from transSheetGet
                // belong to.
                case TRANS_SHEETNO:
                    if (notifyParent != null){
                        notifyParent.doIt(TRANS_SHEETNO,true,(String)msg.obj);
                    }
                    break;

            }
        }
    };

    //发送日志
    private void sendLog(int what,String sInfo){
        // Copies curDoing into arg1 and isProcessOK into arg2 at the moment of sending, because
        // the background thread keeps changing both fields afterwards. The handler reads the
        // message later on its own thread. With no handler, nothing is sent and the text is
        // dropped.
        if (this.recvHandler != null){
            Message msg = new Message();
            msg.what = what;
            msg.obj  = sInfo;
            msg.arg1 = curDoing;
            msg.arg2 = isProcessOK ? 1 : 0;
            this.recvHandler.sendMessage(msg);
        }
    }

    //测试本地数据库
    private boolean testLocalDb(DbService idb,String sql,String col){
        // Logs the first column of every row that sql returns from the local store. Returns true
        // when a cursor came back and was closed, false when the query returned null or threw;
        // transMyGoods uses it to dump tb_mygoods to the debug log.
        boolean isok = false;
        try{
            Cursor cursor = idb.query(sql,new String[]{});
            if(cursor != null){
                // moveToFirst comes before the row-count check, and the do-while logs the current
                // row before advancing. Example: a three-row result gives three log lines, and an
                // empty result gives none.
                cursor.moveToFirst();
                if(cursor.getCount()>0){
                    do{
                        logInfo(1,cursor.getString(0));
                    }while(cursor.moveToNext());
                }
                cursor.close();
                isok = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return isok;
    }
    //测试数据库
    private boolean testDb(Connection con,String sql,String col){
        // Runs sql on the server connection and logs column col of every row. A failure is logged,
        // and the statement is closed in finally on both paths.
        boolean isok = false;
        Statement iSql = null;
        if(con == null){
            isok = false;
        }else{
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                while(iRet.next()){
                    logInfo(1,iRet.getString(col));
                }
                iRet.close();
            }catch (Exception ex){
                logInfo(-1,"执行测试语句失败");
                ex.printStackTrace();
            }finally {
                if(iSql != null){
                    try{
                        iSql.close();
                    }catch (Exception ex){
                        //忽略关闭异常
                    }
                }
            }
        }
        return isok;
    }
    //获取当前帐套
    private boolean getCurDb(Connection con){
        // Reads the current account database name from the master view v_o2o_getcurdb and stores
        // it with app.setCurDb; doInBackground then passes app.getCurDb() to every job as the
        // prefix of server object names. Returns true when the statement ran without an exception;
        // on false, doInBackground closes the connection and runs no jobs.
        boolean isok = false;
        String dbName = "";
        try{
            Statement iSql = con.createStatement();
            String sql = "select c_db from v_o2o_getcurdb";
            ResultSet iRet = iSql.executeQuery(sql);
            if(iRet == null){
                sendLog(TRANS_ERROR,"获取帐套信息失败,发出读取请求失败!");
            }else{
                if(iRet.next()){
                    dbName = iRet.getString("c_db");
                    this.app.setCurDb(dbName);
                }else{
                    // An empty result stores an empty name, so a name kept from an earlier run is
                    // not reused.
                    this.app.setCurDb("");
                }
                iRet.close();
            }
            iSql.close();
            isok = true;
        }catch (Exception ex){
            sendLog(TRANS_ERROR,"获取帐套信息失败!");
        }
        logInfo(0,dbName + "," + isok);
        return isok;
    }
    //获取用户信息
    private boolean transUser(Connection con,DbService localDb,String curDb,String businessId){
        // Incremental user sync for one business id in two phases: first it replays server
        // deletions newer than the local deletion log, then it fetches users changed since the
        // newest local row and upserts them. Progress lives only in the stored n_maxchange values,
        // so a rolled-back batch is fetched again from the same mark on the next run.
        boolean isok = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxChange = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行用户信息同步...");
            //----------取删除数据
            cursor = db.query("select max(n_maxchange),count(*) from tb_user_del where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                // max() over an empty table yields NULL, so the row count decides instead: with no
                // local rows, the mark is forced to -1 and the server returns every deletion.
                // Example: logged marks 4, 9 and 15 give iMaxChange 15 and a query for n_maxchange
                // > 15.
                if (cursor.getCount()>0){
                    iMaxChange = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxChange = -1;
            // curDb is spliced into the statement text as the database prefix, and the numeric
            // mark follows the comparison.
            sql = "select * from " + curDb + ".dbo.v_o2o_userdel where n_maxchange>" + iMaxChange + orderBy ;
            boolean issqlok = true;
            ContentValues dataUser = new ContentValues();
            // This deletion phase runs without begintrans, so deletions applied before a failing
            // row stay in place.
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                // The business id is written once; each row then overwrites c_userid and
                // n_maxchange in the same ContentValues.
                dataUser.put("c_businessid","" + businessId);
                while(iRet.next()){
                    String sTmp = iRet.getString("c_userid");
                    dataUser.put("c_userid", sTmp);
                    dataUser.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        // The deletion is recorded first, which raises the log's high mark so the
                        // same row is not fetched again, and only then is the local user removed.
                        if(!db.ReplaceInto("tb_user_del",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(issqlok){
                        if (!db.execSQL("delete from tb_user where c_businessid=? and c_userid=?",new String[]{businessId,sTmp})){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    logInfo(0,"同步用户删除信息成功!");
                }else{
                    logInfo(0,"同步用户删除信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行测试语句失败");
                ex.printStackTrace();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            // Resets the counters and reuses dataUser for the second phase against tb_user.
            iCount = 0;
            iMaxChange = -1;
            issqlok = true;
            dataUser.clear();
            cursor = db.query("select max(n_maxchange),count(*) from tb_user where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxChange = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxChange = -1;
            logInfo(0,"当前用户记录条数:" + iCount + ",最大序号:" + iMaxChange);
            // Fetches id, name, role, password and change number; the local row also gets the
            // business id.
            sql = "select c_userid,c_name,c_role,c_pwd,n_maxchange from " + curDb + ".dbo.v_o2o_user where n_maxchange>" + iMaxChange + orderBy;
            iCount = 0;
            // The transaction opens before the try, so the commit or rollback below covers every
            // upsert in this batch; the loop stops at the first failed write, and the whole batch
            // is undone.
            db.begintrans();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp;
                while(iRet.next()){
                    iCount ++;
                    dataUser.put("c_businessid","" + businessId);
                    sTmp = iRet.getString("c_userid");
                    dataUser.put("c_userid","" + sTmp);
                    dataUser.put("c_name", "" + iRet.getString("c_name"));
                    dataUser.put("c_role", "" + iRet.getString("c_role"));
                    dataUser.put("c_pwd",  "" + iRet.getString("c_pwd"));
                    dataUser.put("n_maxchange", iRet.getInt("n_maxchange"));
                    logInfo(iCount,"同步:"+ sTmp);
                    try{
                        if(!db.ReplaceInto("tb_user",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步用户信息成功!");
                    // TRANS_DOING is sent with the count on every successful run, while
                    // TRANS_STEP, which reaches the callback, is sent only when at least one row
                    // changed.
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条用户档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条用户档案!");
                    }
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步用户信息失败!");
                    sendLog(TRANS_ERROR,"同步用户信息失败!");
                    app.debugInfo(sErrorText);
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步用户信息失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行同步用户信息失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"用户信息同步结束");
        }
        return isok;
    }
    //获取业务员信息
    private boolean transMan(Connection con,DbService localDb,String curDb,String businessId){
        // Salesperson sync with the same two phases as transUser, keyed by c_manid: deletions from
        // v_o2o_man_del are logged in tb_man_del and removed from tb_man, then changed rows from
        // v_o2o_man are upserted with name, state and branch.
        boolean isok = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxChange = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行业务员信息同步...");
            //----------取删除数据
            cursor = db.query("select max(n_maxchange),count(*) from tb_man_del where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxChange = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            // With no logged deletions the mark becomes -1, so every server deletion row
            // qualifies.
            if (iCount == 0)
                iMaxChange = -1;
            sql = "select * from " + curDb + ".dbo.v_o2o_man_del where n_maxchange>" + iMaxChange + orderBy ;
            boolean issqlok = true;
            ContentValues dataUser = new ContentValues();
            // As in transUser, the deletion phase runs without begintrans, so each replace and
            // delete stands on its own.
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                dataUser.put("c_businessid","" + businessId);
                while(iRet.next()){
                    String sTmp = iRet.getString("c_manid");
                    dataUser.put("c_manid", sTmp);
                    dataUser.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_man_del",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(issqlok){
                        if (!db.execSQL("delete from tb_man where c_businessid=? and c_manid=?",new String[]{businessId,sTmp})){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    logInfo(0,"同步业务员删除信息成功!");
                }else{
                    logInfo(0,"同步业务员删除信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行业务员测试语句失败");
                ex.printStackTrace();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            iCount = 0;
            iMaxChange = -1;
            issqlok = true;
            dataUser.clear();
            // The second phase starts from the highest n_maxchange among the stored salesperson
            // rows.
            cursor = db.query("select max(n_maxchange),count(*) from tb_man where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxChange = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxChange = -1;
            logInfo(0,"当前业务员记录条数:" + iCount + ",最大序号:" + iMaxChange);
            sql = "select c_manid,c_name,c_state,c_branch,n_maxchange from " + curDb + ".dbo.v_o2o_man where n_maxchange>" + iMaxChange + orderBy;
            iCount = 0;
            // One local transaction covers the whole batch; the first failed upsert breaks the
            // loop and leads to the rollback below.
            db.begintrans();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp;
                while(iRet.next()){
                    iCount ++;
                    dataUser.put("c_businessid","" + businessId);
                    sTmp = iRet.getString("c_manid");
                    dataUser.put("c_manid","" + sTmp);
                    dataUser.put("c_name", "" + iRet.getString("c_name"));
                    dataUser.put("c_state", "" + iRet.getString("c_state"));
                    dataUser.put("c_branch",  "" + iRet.getString("c_branch"));
                    dataUser.put("n_maxchange", iRet.getInt("n_maxchange"));
                    logInfo(iCount,"同步:"+ sTmp);
                    try{
                        if(!db.ReplaceInto("tb_man",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步业务员信息成功!");
                    // Success reports the count; the callback step is sent only for a non-empty
                    // batch.
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条业务员档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条业务员档案!");
                    }
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步业务员信息失败!");
                    sendLog(TRANS_ERROR,"同步业务员信息失败!");
                    app.debugInfo(sErrorText);
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步业务员失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行同步业务员失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
        }
        return isok;
    }
    //获取客户信息
    private boolean transCustInfo(Connection con,DbService localDb,String curDb,String businessId){
        // Customer sync in the same two phases, except that here the deletion phase is also
        // wrapped in a local transaction. After both phases it runs transSupInfo, so the DATA_CUST
        // job refreshes suppliers too.
        boolean isok = false;
        boolean isok2 = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxChange = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行客户信息同步...");
            //----------取删除数据
            cursor = db.query("select max(n_maxchange),count(*) from tb_custinfo_del where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxChange = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxChange = -1;
            sql = "select * from " + curDb + ".dbo.v_o2o_custinfo_del where n_maxchange>" + iMaxChange + orderBy ;
            boolean issqlok = true;
            ContentValues dataUser = new ContentValues();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                dataUser.put("c_businessid","" + businessId);
                // The transaction opens only after the server query has returned, so a failed
                // write rolls back every deletion in this batch together.
                db.begintrans();
                while(iRet.next()){
                    String sTmp = iRet.getString("c_custid");
                    dataUser.put("c_custid", sTmp);
                    dataUser.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_custinfo_del",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(issqlok){
                        if (!db.execSQL("delete from tb_custinfo where c_businessid=? and c_custid=?",new String[]{businessId,sTmp})){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步客户删除信息成功!");
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步客户删除信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行客户测试语句失败");
                ex.printStackTrace();
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            // The second phase starts from the newest stored customer row; issqlok is reset inside
            // the try below.
            iCount = 0;
            iMaxChange = -1;
            dataUser.clear();
            cursor = db.query("select max(n_maxchange),count(*) from tb_custinfo where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxChange = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxChange = -1;
            logInfo(0,"当前客户记录条数:" + iCount + ",最大序号:" + iMaxChange);
            // Fetches the full customer profile, including pricing fields and the spare c_other
            // and n_other columns, for rows changed after the mark.
            sql = "select c_custid,c_name,c_inputcode,c_areaid,c_custtype,c_addr,c_man,c_mobile,c_tel,"
                    + "c_fax,c_email,c_saler,n_zk,c_pricetype,c_pricelevel,n_newaddprice,n_newaddamount,"
                    + "c_notlowertype,c_checkout_flag,n_checkout_date,n_checkout_day,n_batch,c_displayflag,"
                    + "c_managestock,c_other1,c_other2,c_other3,n_other1,n_other2,n_other3,n_maxchange "
                    + "from " + curDb + ".dbo.v_o2o_custinfo where n_maxchange>" + iMaxChange + orderBy;
            try{
                iCount = 0;
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp;
                issqlok = true;
                db.begintrans();
                while(iRet.next()){
                    iCount ++;
                    // Clearing per row means each upsert carries only the values read from this
                    // row plus the business id.
                    dataUser.clear();
                    dataUser.put("c_businessid","" + businessId);
                    sTmp = iRet.getString("c_custid");
                    dataUser.put("c_custid",      sTmp);
                    dataUser.put("c_name", 		  iRet.getString("c_name"));
                    dataUser.put("c_inputcode",   iRet.getString("c_inputcode"));
                    dataUser.put("c_areaid", 	  iRet.getString("c_areaid"));
                    dataUser.put("c_addr", 		  iRet.getString("c_addr"));
                    dataUser.put("c_man", 		  iRet.getString("c_man"));
                    dataUser.put("c_mobile",  	  iRet.getString("c_mobile"));
                    dataUser.put("c_tel",  		  iRet.getString("c_tel"));
                    dataUser.put("c_fax",  		  iRet.getString("c_fax"));
                    dataUser.put("c_email", 	  iRet.getString("c_email"));
                    dataUser.put("c_saler",   	  iRet.getString("c_saler"));
                    dataUser.put("c_pricetype",   iRet.getString("c_pricetype"));
                    dataUser.put("c_pricelevel",  iRet.getString("c_pricelevel"));
                    dataUser.put("c_notlowertype", iRet.getString("c_notlowertype"));
                    dataUser.put("c_checkout_flag",  iRet.getString("c_checkout_flag"));
                    dataUser.put("c_displayflag", iRet.getString("c_displayflag"));
                    dataUser.put("c_managestock", iRet.getString("c_managestock"));
                    dataUser.put("c_other1",      iRet.getString("c_other1"));
                    dataUser.put("c_other2",      iRet.getString("c_other2"));
                    dataUser.put("c_other3",      iRet.getString("c_other3"));
                    // n_ columns are read as double or int according to the type the local row
                    // expects, while the c_ columns are copied as text.
                    dataUser.put("n_zk", 		  iRet.getDouble("n_zk"));
                    dataUser.put("n_newaddprice", iRet.getDouble("n_newaddprice"));
                    dataUser.put("n_newaddamount",iRet.getDouble("n_newaddamount"));
                    dataUser.put("n_checkout_date",iRet.getInt("n_checkout_date"));
                    dataUser.put("n_checkout_day", iRet.getInt("n_checkout_day"));
                    dataUser.put("n_batch",    	iRet.getInt("n_batch"));
                    dataUser.put("n_other1",   	iRet.getInt("n_other1"));
                    dataUser.put("n_other2",    iRet.getInt("n_other2"));
                    dataUser.put("n_other3",    iRet.getInt("n_other3"));
                    dataUser.put("n_maxchange", iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_custinfo",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步客户信息成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条客户档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条客户档案!");
                    }
                }else{
                    logInfo(0,"同步客户信息失败!");
                    sendLog(TRANS_ERROR,"同步客户信息失败!");
                    app.debugInfo(sErrorText);
                    db.rollbacktrans();
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步客户失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行同步客户失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            //同步供应商
            try{
                // Suppliers are synced inside the customer job, and an exception there is caught
                // so it cannot stop the remaining jobs in doInBackground.
                isok2 = transSupInfo(con,localDb,curDb,businessId);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            isok = isok && isok2;
        }
        return isok;
    }
    //获取供应商信息
    private boolean transSupInfo(Connection con,DbService localDb,String curDb,String businessId){
        // Supplier sync, the same in shape as transCustInfo but against the supplier views and the
        // tables tb_supinfo and tb_supinfo_del; suppliers are keyed by c_custid just as customers
        // are.
        boolean isok = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxChange = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行供应商信息同步...");
            //----------取删除数据
            cursor = db.query("select max(n_maxchange),count(*) from tb_supinfo_del where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxChange = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxChange = -1;
            sql = "select * from " + curDb + ".dbo.v_o2o_supinfo_del where n_maxchange>" + iMaxChange + orderBy ;
            boolean issqlok = true;
            ContentValues dataUser = new ContentValues();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                dataUser.put("c_businessid","" + businessId);
                // Deletions are applied inside one local transaction, which is committed only if
                // every replace and delete succeeds.
                db.begintrans();
                while(iRet.next()){
                    String sTmp = iRet.getString("c_custid");
                    dataUser.put("c_custid", sTmp);
                    dataUser.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_supinfo_del",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(issqlok){
                        if (!db.execSQL("delete from tb_supinfo where c_businessid=? and c_custid=?",new String[]{businessId,sTmp})){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步供应商删除信息成功!");
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步供应商删除信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行供应商测试语句失败");
                ex.printStackTrace();
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            iCount = 0;
            iMaxChange = -1;
            dataUser.clear();
            // The second phase starts after the highest n_maxchange among the stored supplier
            // rows.
            cursor = db.query("select max(n_maxchange),count(*) from tb_supinfo where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxChange = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxChange = -1;
            logInfo(0,"当前供应商记录条数:" + iCount + ",最大序号:" + iMaxChange);
            sql = "select c_custid,c_name,c_inputcode,c_areaid,c_custtype,c_addr,c_man,c_mobile,c_tel,"
                    + "c_fax,c_email,c_saler,n_zk,c_pricetype,c_pricelevel,n_newaddprice,n_newaddamount,"
                    + "c_notlowertype,c_checkout_flag,n_checkout_date,n_checkout_day,n_batch,c_displayflag,"
                    + "c_managestock,c_other1,c_other2,c_other3,n_other1,n_other2,n_other3,n_maxchange "
                    + "from " + curDb + ".dbo.v_o2o_supinfo where n_maxchange>" + iMaxChange + orderBy;
            try{
                iCount = 0;
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp;
                issqlok = true;
                db.begintrans();
                while(iRet.next()){
                    iCount ++;
                    // Clearing per row keeps each upsert limited to this supplier's values and the
                    // business id.
                    dataUser.clear();
                    dataUser.put("c_businessid","" + businessId);
                    sTmp = iRet.getString("c_custid");
                    dataUser.put("c_custid",      sTmp);
                    dataUser.put("c_name", 		  iRet.getString("c_name"));
                    dataUser.put("c_inputcode",   iRet.getString("c_inputcode"));
                    dataUser.put("c_areaid", 	  iRet.getString("c_areaid"));
                    dataUser.put("c_addr", 		  iRet.getString("c_addr"));
                    dataUser.put("c_man", 		  iRet.getString("c_man"));
                    dataUser.put("c_mobile",  	  iRet.getString("c_mobile"));
                    dataUser.put("c_tel",  		  iRet.getString("c_tel"));
                    dataUser.put("c_fax",  		  iRet.getString("c_fax"));
                    dataUser.put("c_email", 	  iRet.getString("c_email"));
                    dataUser.put("c_saler",   	  iRet.getString("c_saler"));
                    dataUser.put("c_pricetype",   iRet.getString("c_pricetype"));
                    dataUser.put("c_pricelevel",  iRet.getString("c_pricelevel"));
                    dataUser.put("c_notlowertype", iRet.getString("c_notlowertype"));
                    dataUser.put("c_checkout_flag",  iRet.getString("c_checkout_flag"));
                    dataUser.put("c_displayflag", iRet.getString("c_displayflag"));
                    dataUser.put("c_managestock", iRet.getString("c_managestock"));
                    dataUser.put("c_other1",      iRet.getString("c_other1"));
                    dataUser.put("c_other2",      iRet.getString("c_other2"));
                    dataUser.put("c_other3",      iRet.getString("c_other3"));
                    dataUser.put("n_zk", 		  iRet.getDouble("n_zk"));
                    dataUser.put("n_newaddprice", iRet.getDouble("n_newaddprice"));
                    dataUser.put("n_newaddamount",iRet.getDouble("n_newaddamount"));
                    dataUser.put("n_checkout_date",iRet.getInt("n_checkout_date"));
                    dataUser.put("n_checkout_day", iRet.getInt("n_checkout_day"));
                    dataUser.put("n_batch",    	iRet.getInt("n_batch"));
                    dataUser.put("n_other1",   	iRet.getInt("n_other1"));
                    dataUser.put("n_other2",    iRet.getInt("n_other2"));
                    dataUser.put("n_other3",    iRet.getInt("n_other3"));
                    dataUser.put("n_maxchange", iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_supinfo",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步供应商信息成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条供应商档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条供应商档案!");
                    }
                }else{
                    logInfo(0,"同步供应商信息失败!");
                    sendLog(TRANS_ERROR,"同步供应商信息失败!");
                    app.debugInfo(sErrorText);
                    db.rollbacktrans();
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步供应商失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行同步供应商失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
        }
        return isok;
    }
    //获取商品档案
    private boolean transGoods(Connection con,DbService localDb,String curDb,String businessId){
        // Goods sync: deletions keyed by item number are logged in tb_goods_del and removed from
        // tb_goods, and then changed items are upserted. Afterwards transBarcodeInfo runs, so
        // DATA_GOODS also refreshes barcodes.
        boolean isok = false;
        boolean isok2 = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxData = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行商品档案同步...");
            // High mark of the item deletions already applied; with no logged rows it is reset to
            // -1 so every deletion is fetched.
            cursor = db.query("select max(n_maxchange),count(*) from tb_goods_del where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount   = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            sql = "select c_itemno,n_maxchange from " + curDb + ".dbo.v_o2o_goodsinfo_del where n_maxchange>" + iMaxData + orderBy ;
            boolean issqlok = true;
            ContentValues dataUpdate = new ContentValues();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp;
                dataUpdate.put("c_businessid",""+businessId);
                // Deletions are applied in one local transaction, committed only when every
                // replace and delete succeeded.
                db.begintrans();
                while(iRet.next()){
                    sTmp = iRet.getString("c_itemno");
                    dataUpdate.put("c_itemno",""+sTmp);
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_goods_del",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(issqlok){
                        if (!db.execSQL("delete from tb_goods where c_businessid=? and c_itemno=?",new String[]{businessId,sTmp})){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步商品档案删除信息成功!");
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步商品档案删除信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行商品档案删除语句失败");
                ex.printStackTrace();
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            iCount = 0;
            iMaxData = -1;
            dataUpdate.clear();
            cursor = db.query("select max(n_maxchange),count(*) from tb_goods where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount   = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            logInfo(0,"当前记录条数:" + iCount + ",最大序号:" + iMaxData);
            // Item numbers beginning with PK are excluded by the LIKE pattern, so such items never
            // reach the local goods table through this query.
            sql = "select c_itemno,c_subcode,c_itemname,c_barcode,c_inputcode,c_unit,c_spec,"
                    + "c_state,n_saleprice,n_pfprice,n_vipprice,n_getgg,n_maxchange,c_displayflag,"
                    + "n_pfprice2,n_pfprice3,n_pfprice4,n_pfprice5,n_vipprice2,n_vipprice3,n_inprice "
                    + "from " + curDb + ".dbo.v_o2o_goodsinfo "
                    + "where c_itemno not like 'PK%' and n_maxchange>" + iMaxData + orderBy;

            try{
                iCount = 0;
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp;
                String s;
                Object[] dt = new Object[21];
                dt[0] = businessId;
                issqlok = true;
                // One transaction covers the whole batch of changed items.
                db.begintrans();
                while(iRet.next()){
                    s = iRet.getString("c_itemno") + ",n_maxchange=" + iRet.getInt("n_maxchange") + ",iMaxData=" + iMaxData;
                    iCount ++;
                    dataUpdate.put("c_businessid",""+businessId);
                    sTmp = iRet.getString("c_itemno");
                    dataUpdate.put("c_itemno",""+sTmp);
                    dataUpdate.put("c_subcode",""+iRet.getString("c_subcode"));
                    dataUpdate.put("c_itemname",""+iRet.getString("c_itemname"));
                    dataUpdate.put("c_barcode",""+iRet.getString("c_barcode"));
                    dataUpdate.put("c_inputcode",""+iRet.getString("c_inputcode"));
                    dataUpdate.put("c_displayflag",iRet.getString("c_displayflag"));
                    dataUpdate.put("c_unit",""+iRet.getString("c_unit"));
                    dataUpdate.put("c_state",""+iRet.getString("c_state"));
                    dataUpdate.put("n_saleprice",iRet.getDouble("n_saleprice"));
                    dataUpdate.put("n_pfprice",iRet.getDouble("n_pfprice"));
                    dataUpdate.put("n_vipprice",iRet.getDouble("n_vipprice"));
                    dataUpdate.put("n_getgg",iRet.getDouble("n_getgg"));
                    dataUpdate.put("n_pfprice2",iRet.getDouble("n_pfprice2"));
                    dataUpdate.put("n_pfprice3",iRet.getDouble("n_pfprice3"));
                    dataUpdate.put("n_pfprice4",iRet.getDouble("n_pfprice4"));
                    dataUpdate.put("n_pfprice5",iRet.getDouble("n_pfprice5"));
                    dataUpdate.put("n_vipprice2",iRet.getDouble("n_vipprice2"));
                    dataUpdate.put("n_vipprice3",iRet.getDouble("n_vipprice3"));
                    dataUpdate.put("n_inprice",iRet.getDouble("n_inprice"));
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        dt[1] = iRet.getString("c_itemno");
                        dt[2] = iRet.getString("c_subcode");
                        dt[3] = iRet.getString("c_itemname");
                        dt[4] = iRet.getString("c_barcode");
                        dt[5] = iRet.getString("c_inputcode");
                        dt[6] = iRet.getString("c_displayflag");
                        dt[7] = iRet.getString("c_unit");
                        dt[8] = iRet.getString("c_state");
                        dt[9] = iRet.getDouble("n_saleprice");
                        dt[10] = iRet.getDouble("n_pfprice");
                        dt[11] = iRet.getDouble("n_vipprice");
                        dt[12] = iRet.getDouble("n_getgg");
                        dt[13] = iRet.getDouble("n_pfprice2");
                        dt[14] = iRet.getDouble("n_pfprice3");
                        dt[15] = iRet.getDouble("n_pfprice4");
                        dt[16] = iRet.getDouble("n_pfprice5");
                        dt[17] = iRet.getDouble("n_vipprice2");
                        dt[18] = iRet.getDouble("n_vipprice3");
                        dt[19] = iRet.getDouble("n_inprice");
                        dt[20] = iRet.getInt("n_maxchange");

                        // A false result from ReplaceInto puts the store's error text into
                        // sErrorText and ends the loop; an exception does the same through the
                        // catch below.
                        if(!db.ReplaceInto("tb_goods",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步商品档案成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条商品档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条商品档案!");
                    }
                }else{
                    db.rollbacktrans();
                    app.debugInfo(sErrorText);
                    logInfo(0,"同步商品档案失败!");
                    sendLog(TRANS_ERROR,"同步商品档案失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行商品档案失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行商品档案失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"商品档案同步结束");
            try{
                isok2 = transBarcodeInfo(con,localDb,curDb,businessId);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            isok = isok && isok2;
        }
        return isok;
    }
    //获取条码档案
    private boolean transBarcodeInfo(Connection con,DbService localDb,String curDb,String businessId){
        // Barcode sync keyed by the pair of item number and barcode, so an item can hold several
        // barcodes and a deletion removes only the pair it names.
        boolean isok = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxData = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行条码信息同步...");
            cursor = db.query("select max(n_maxchange),count(*) from tb_barcodeinfo_del where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount   = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            sql = "select c_itemno,c_barcode,n_maxchange from " + curDb + ".dbo.v_o2o_barcodeinfo_del where n_maxchange>" + iMaxData + orderBy ;
            boolean issqlok = true;
            ContentValues dataUpdate = new ContentValues();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp,barcode;
                dataUpdate.put("c_businessid","" + businessId);
                db.begintrans();
                while(iRet.next()){
                    sTmp = iRet.getString("c_itemno");
                    barcode = iRet.getString("c_barcode");
                    dataUpdate.put("c_itemno","" + sTmp);
                    dataUpdate.put("c_barcode","" + barcode);
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_barcodeinfo_del",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(issqlok){
                        // All three key parts must match, so the item's other barcodes stay.
                        if (!db.execSQL("delete from tb_barcodeinfo where c_businessid=? and c_itemno=? and c_barcode=?",new String[]{businessId,sTmp,barcode})){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步条码删除信息成功!");
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步条码删除信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行条码删除语句失败");
                ex.printStackTrace();
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            iCount = 0;
            iMaxData = -1;
            dataUpdate.clear();
            cursor = db.query("select max(n_maxchange),count(*) from tb_barcodeinfo where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount   = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            logInfo(0,"当前记录条数:" + iCount + ",最大序号:" + iMaxData);
            // This query has no ordering clause; the next run's mark is the maximum stored value,
            // whatever order the rows arrived in.
            sql = "select c_itemno,c_barcode,n_maxchange from " + curDb + ".dbo.v_o2o_barcodeinfo where n_maxchange>" + iMaxData ;
            try{
                iCount = 0;
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp,barcode;
                issqlok = true;
                db.begintrans();
                while(iRet.next()){
                    iCount ++;
                    dataUpdate.put("c_businessid","" + businessId);
                    sTmp = iRet.getString("c_itemno");
                    barcode = iRet.getString("c_barcode");
                    dataUpdate.put("c_itemno","" + sTmp);
                    dataUpdate.put("c_barcode","" + barcode);
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_barcodeinfo",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步条码信息成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条条码档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条条码档案!");
                    }
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步条码信息失败!");
                    sendLog(TRANS_ERROR,"同步条码信息失败!");
                    app.debugInfo(sErrorText);
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步条码信息失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行条码同步失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"条码信息同步结束");
        }
        return isok;
    }
    //获取仓库信息
    private boolean transStockInfo(Connection con,DbService localDb,String curDb,String businessId){
        // Warehouse sync keyed by c_stockid, with a deletion phase against tb_stock_del and an
        // upsert phase that copies the warehouse name.
        boolean isok = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxData = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行仓库信息同步...");
            cursor = db.query("select max(n_maxchange),count(*) from tb_stock_del where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount   = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            // Deletion rows carry only the stock id and the change number.
            sql = "select c_stockid,n_maxchange from " + curDb + ".dbo.v_o2o_stockinfo_del where n_maxchange>" + iMaxData + orderBy ;
            boolean issqlok = true;
            ContentValues dataUpdate = new ContentValues();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp;
                dataUpdate.put("c_businessid","" + businessId);
                db.begintrans();
                while(iRet.next()){
                    sTmp = iRet.getString("c_stockid");
                    dataUpdate.put("c_stockid","" + sTmp);
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));

                    try{
                        if(!db.ReplaceInto("tb_stock_del",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(issqlok){
                        if (!db.execSQL("delete from tb_stock where c_businessid=? and c_stockid=?",new String[]{businessId,sTmp})){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步仓库删除信息成功!");
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步仓库删除信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行仓库删除语句失败");
                ex.printStackTrace();
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            iCount = 0;
            iMaxData = -1;
            dataUpdate.clear();
            cursor = db.query("select max(n_maxchange),count(*) from tb_stock where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount   = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            logInfo(0,"当前记录条数:" + iCount + ",最大序号:" + iMaxData);
            // Changed warehouses newer than the local mark, fetched without an ordering clause.
            sql = "select c_stockid,c_stockname,n_maxchange from " + curDb + ".dbo.v_o2o_stockinfo where n_maxchange>" + iMaxData ;
            try{
                iCount = 0;
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp;
                issqlok = true;
                db.begintrans();
                while(iRet.next()){
                    iCount ++;
                    dataUpdate.put("c_businessid","" + businessId);
                    sTmp = iRet.getString("c_stockid");
                    dataUpdate.put("c_stockid","" + sTmp);
                    dataUpdate.put("c_stockname", "" + iRet.getString("c_stockname"));
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));
                    logInfo(iCount,"同步:"+ sTmp);
                    try{
                        if(!db.ReplaceInto("tb_stock",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步仓库信息成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条仓库档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条仓库档案!");
                    }
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步仓库信息失败!");
                    sendLog(TRANS_ERROR,"同步仓库信息失败!");
                    app.debugInfo(sErrorText);
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步仓库信息失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行仓库同步失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"仓库信息同步结束");
        }
        return isok;
    }
    //获取库存信息
    private boolean transStockQty(Connection con,DbService localDb,String curDb,String businessId){
        // Stock-quantity sync with no deletion phase: it only upserts rows carrying business id,
        // warehouse and item, starting after the highest stored n_maxchange. Afterwards
        // transPriceInfo runs, so this job refreshes prices too.
        boolean isok = false;
        boolean isok2 = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxData = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行仓库信息同步...");
            cursor = db.query("select max(n_maxchange),count(*) from tb_stock_qty where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount   = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            logInfo(0,"更新库存,当前记录条数:" + iCount + ",最大序号:" + iMaxData + ",bussinessId=" + businessId);
            // Diagnostic query over every local stock row, passed to DbService.testDb before the
            // download.
            db.testDb("select c_businessid ||','||c_stockid||','||c_itemno||','||n_qty||','||n_maxchange from tb_stock_qty",new String[]{});
            sql = "select c_stockid,c_itemno,n_qty,n_maxchange from " + curDb + ".dbo.v_o2o_stockqty where n_maxchange>" + iMaxData + orderBy;
            boolean issqlok = true;
            ContentValues dataUpdate = new ContentValues();
            iCount = 0;
            // The transaction opens before the server query, so a failing query is still followed
            // by the rollback in finally.
            db.begintrans();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp,sItem;
                while(iRet.next()){
                    iCount ++;
                    dataUpdate.put("c_businessid","" + businessId);
                    sTmp = iRet.getString("c_stockid");
                    sItem= iRet.getString("c_itemno");
                    dataUpdate.put("c_stockid","" + sTmp);
                    dataUpdate.put("c_itemno","" + sItem);
                    // Quantities are stored as doubles, so fractional stock is kept.
                    dataUpdate.put("n_qty", iRet.getDouble("n_qty"));
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_stock_qty",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步库存信息成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条库存档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条库存档案!");
                    }
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步库存信息失败!");
                    sendLog(TRANS_ERROR,"同步库存信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步库存信息失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行库存信息失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"库存信息同步结束");
            try{
                isok2  = transPriceInfo(con,localDb,curDb,businessId);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            isok = isok && isok2;
        }
        return isok;
    }
    //获取价格信息
    private boolean transPriceInfo(Connection con,DbService localDb,String curDb,String businessId){
        // Price-rule sync that reads the server table tb_o2o_price itself rather than a view, with
        // no deletion phase; each row carries c_id, item, type, price type and the top, bottom and
        // last prices.
        boolean isok = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxData = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行价格信息同步...");

            // Same high-mark rule as the other syncs: a count of 0 forces -1, so the first run
            // fetches every row.
            cursor = db.query("select max(n_maxchange),count(*) from tb_o2o_price where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount   = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            logInfo(0,"当前记录条数:" + iCount + ",最大序号:" + iMaxData);
            sql = "select c_id,c_itemno,c_type,c_pricetype,n_topprice,n_bottomprice,n_lastprice,n_maxchange from " + curDb + ".dbo.tb_o2o_price where n_maxchange>" + iMaxData + orderBy;
            boolean issqlok = true;
            ContentValues dataUpdate = new ContentValues();
            iCount = 0;
            db.begintrans();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                String sTmp,sItem;
                while(iRet.next()){
                    iCount ++;
                    dataUpdate.put("c_businessid","" + businessId);
                    sTmp  = iRet.getString("c_id");
                    sItem = iRet.getString("c_itemno");
                    dataUpdate.put("c_id", 		 "" + sTmp);
                    dataUpdate.put("c_itemno",   "" + sItem);
                    dataUpdate.put("c_type",  	  iRet.getString("c_type"));
                    dataUpdate.put("c_pricetype", iRet.getString("c_pricetype"));
                    dataUpdate.put("n_topprice",  iRet.getDouble("n_topprice"));
                    dataUpdate.put("n_bottomprice",iRet.getDouble("n_bottomprice"));
                    dataUpdate.put("n_lastprice", iRet.getDouble("n_lastprice"));
                    dataUpdate.put("n_maxchange", iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_o2o_price",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步价格信息成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条价格档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条价格档案!");
                    }
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步价格信息失败!");
                    sendLog(TRANS_ERROR,"同步价格信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步价格信息失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行价格信息失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"库存信息同步结束");
        }
        return isok;
    }
    //初始化盘点库存
    private boolean transStockInitQty(Connection con,DbService localDb,String curDb,String businessId){
        // Loads the opening quantities of one count batch, whose id is mTransData, into the local
        // table tb_pdpc_qtyinit2016. It sets curDoing and clears isProcessOK first, so any message
        // sent before success reports failure for TRANS_GETPDINITQTY; only success sends
        // TRANS_OVER, carrying the batch id back to the callback.
        boolean isok = false;
        String sql = null;
        Statement iSql = null;
        curDoing = TRANS_GETPDINITQTY;
        isProcessOK = false;
        if(con == null){
            isok = false;
        }else{
            // No high mark here: every row of the batch is fetched and upserted each time.
            sql = "select c_stockid,c_itemno,n_qty,n_costprice,n_inprice,n_saleprice,n_maxchange from "
                    + curDb + ".dbo.v_o2o_pdpc_qtyinit where c_pcid=?";
            app.debugInfo("同步数据:" + sql);
            boolean issqlok = true;
            ContentValues dataUpdate = new ContentValues();
            try{
                int iCount = 0;
                PreparedStatement ps = con.prepareStatement(sql);
                // The batch id is bound as a parameter rather than spliced into the text.
                ps.setString(1, mTransData);
                // Kept in iSql so that the shared close below also closes this prepared statement.
                iSql = ps;
                ResultSet iRet = ps.executeQuery();
                String sTmp,sItem;
                while(iRet.next()){
                    iCount ++;
                    // Each stored row is tagged with the batch id as well as the business id.
                    dataUpdate.put("c_pcid","" + mTransData);
                    dataUpdate.put("c_businessid","" + businessId);
                    sTmp = iRet.getString("c_stockid");
                    sItem= iRet.getString("c_itemno");
                    dataUpdate.put("c_stockid","" + sTmp);
                    dataUpdate.put("c_itemno","" + sItem);
                    dataUpdate.put("n_qty", iRet.getDouble("n_qty"));
                    dataUpdate.put("n_costprice", iRet.getDouble("n_costprice"));  //成本价
                    dataUpdate.put("n_inprice",   iRet.getDouble("n_inprice"));  //批发价
                    dataUpdate.put("n_saleprice", iRet.getDouble("n_saleprice"));  //零售价
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        // Writes run without begintrans, so rows stored before a failure remain.
                        if(!db.ReplaceInto("tb_pdpc_qtyinit2016",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            app.debugError("写入盘点初始化数据失败:" + sErrorText);
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        app.debugError("写入盘点初始化数据出现异常:" + sErrorText);
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    app.debugError("同步盘点备份库存信息成功");
                    logInfo(0,"同步盘点备份库存信息成功!");
                    // isProcessOK is set before sendLog, which copies it into arg2 of the
                    // TRANS_OVER message.
                    isProcessOK = true;
                    isok = true;
                    sendLog(TRANS_OVER,mTransData);
                }else{
                    app.debugError("同步盘点备份库存信息失败");
                    logInfo(0,"同步盘点备份库存信息失败!");
                    sendLog(TRANS_ERROR,"同步盘点备份库存失败!");
                }
            }catch (SQLException sqlex){
                app.debugError("同步盘点备份库存信息异常:" + sqlex.getMessage());
                sendLog(TRANS_TIPS,"同步盘点备份库存信息失败:" + sqlex.getMessage());
            }catch (Exception ex){
                app.debugError("执行同步盘点备份库存信息失败:" + ex.getMessage());
                logInfo(-1,"执行同步盘点备份库存信息失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行盘点备份库存失败!");
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"库存信息同步结束");
            app.debugError("库存信息同步结束:" + isok);
        }
        return isok;
    }
    //获取参数信息
    private boolean transSysParm(Connection con,DbService localDb,String curDb,String businessId){
        // Parameter sync with no deletion phase: changed c_id and c_value pairs newer than the
        // highest stored n_maxchange are upserted in one transaction.
        boolean isok = false;
        String sql = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxData = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行参数信息同步...");
            cursor = db.query("select max(n_maxchange),count(*) from tb_sys_parm where c_businessid=?",new String[]{businessId});
            // A null cursor leaves the mark at -1 and the count at 0, so every parameter is
            // fetched.
            if(cursor == null){
                app.debugError("没有返回记录!!!");
            }else {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    iMaxData = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                app.debugInfo("返回记录数:" + cursor.getCount());
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            logInfo(0,"当前记录条数:" + iCount + ",最大序号:" + iMaxData);
            sql = "select c_id,c_value,n_maxchange from " + curDb + ".dbo.v_o2o_parm where n_maxchange>" + iMaxData + orderBy;
            boolean issqlok = true;
            ContentValues dataUpdate = new ContentValues();
            iCount = 0;
            db.begintrans();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);

                Object[] dt = new Object[4];
                while(iRet.next()){
                    iCount ++;

                    dt[0] = businessId;
                    dt[1] = iRet.getString("c_id");
                    dt[2] = iRet.getString("c_value");
                    dt[3] = iRet.getInt("n_maxchange");

                    dataUpdate.put("c_businessid","" + businessId);
                    String sTmp  = iRet.getString("c_id");
                    String sItem = iRet.getString("c_value");
                    dataUpdate.put("c_id", 		 "" + sTmp);
                    dataUpdate.put("c_value",   "" + sItem);
                    dataUpdate.put("n_maxchange", iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_sys_parm",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            app.debugError(sErrorText);
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步参数信息成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条参数档案!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条参数档案!");
                    }
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步参数信息失败!");
                    sendLog(TRANS_ERROR,"同步参数信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步参数信息失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行参数信息失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"参数信息同步结束");
        }
        return isok;
    }
    //获取数据权限
    private boolean transDataGrant(Connection con,DbService localDb,String curDb,String businessId){
        // Data-permission sync whose rows are identified by five values: business id, user, grant
        // flag, grant code and grant type. A deletion row removes only the local permission that
        // matches all five.
        boolean isok = false;
        String sql = null;
        String sTmp = null;
        Cursor cursor = null;
        Statement iSql = null;
        int iMaxData = -1;
        int iCount = 0;
        if(con == null){
            isok = false;
        }else{
            logInfo(0,"开始进行数据权限信息同步...");
            //----------取删除数据
            cursor = db.query("select max(n_maxchange),count(*) from tb_datagrant_del where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            // Same ordering as orderBy, written out as a literal.
            sql = "select c_userid,c_grantflag,c_grant_code,c_grant_type,n_maxchange from "
                    + curDb + ".dbo.v_o2o_datagrant_del where n_maxchange>" + iMaxData + " order by n_maxchange";
            boolean issqlok = true;

            ContentValues dataUpdate = new ContentValues();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                dataUpdate.put("c_businessid",""+businessId);
                db.begintrans();
                while(iRet.next()){
                    String userId = iRet.getString("c_userid");
                    String grantFlag = iRet.getString("c_grantflag");
                    String grantCode = iRet.getString("c_grant_code");
                    String grantType = iRet.getString("c_grant_type");
                    dataUpdate.put("c_userid",""+userId);
                    dataUpdate.put("c_grantflag",""+grantFlag);
                    dataUpdate.put("c_grant_code",""+grantCode);
                    dataUpdate.put("c_grant_type",""+grantType);
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));
                    try{
                        if(!db.ReplaceInto("tb_datagrant_del",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(issqlok){
                        // All five key values from the deletion row are bound as parameters of the
                        // local delete.
                        if (!db.execSQL("delete from tb_datagrant where c_businessid=? and c_userid=? and c_grantflag=? and c_grant_code=? and c_grant_type=?",new String[]{businessId,userId,grantFlag,grantCode,grantType})){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步数据权限删除信息成功!");
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步数据权限删除信息失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行数据权限删除语句失败");
                ex.printStackTrace();
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            iCount = 0;
            iMaxData = -1;
            dataUpdate.clear();
            cursor = db.query("select max(n_maxchange),count(*) from tb_datagrant where c_businessid=?",new String[]{businessId});
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    iMaxData = cursor.getInt(0);
                    iCount = cursor.getInt(1);
                }
                cursor.close();
            }
            if (iCount == 0)
                iMaxData = -1;
            logInfo(0,"当前记录条数:" + iCount + ",最大序号:" + iMaxData);
            // c_other is fetched and stored along with the key columns; this query has no ordering
            // clause.
            sql = "select c_userid,c_grantflag,c_grant_code,c_grant_type,c_other,n_maxchange from " + curDb
                    + ".dbo.v_o2o_datagrant where n_maxchange>" + iMaxData ;
            iCount = 0;
            db.begintrans();
            try{
                issqlok = true;
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                while(iRet.next()){
                    iCount ++;
                    dataUpdate.put("c_businessid",""+businessId);
                    String userId = iRet.getString("c_userid");
                    String grantFlag = iRet.getString("c_grantflag");
                    String grantCode = iRet.getString("c_grant_code");
                    String grantType = iRet.getString("c_grant_type");
                    dataUpdate.put("c_userid",""+userId);
                    dataUpdate.put("c_grantflag",""+grantFlag);
                    dataUpdate.put("c_grant_code",""+grantCode);
                    dataUpdate.put("c_grant_type",""+grantType);
                    dataUpdate.put("c_other", "" + iRet.getString("c_other"));
                    dataUpdate.put("n_maxchange",iRet.getInt("n_maxchange"));

                    logInfo(iCount,"同步:"+ sTmp);
                    try{
                        if(!db.ReplaceInto("tb_datagrant",dataUpdate)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                    if(!issqlok){
                        break;
                    }
                }
                iRet.close();
                if(issqlok){
                    db.committrans();
                    logInfo(0,"同步数据权限信息成功!");
                    sendLog(TRANS_DOING,"成功同步" + iCount + "条数据权限!");
                    if (iCount>0) {
                        sendLog(TRANS_STEP, "成功同步" + iCount + "条数据权限!");
                    }
                }else{
                    db.rollbacktrans();
                    logInfo(0,"同步数据权限失败!");
                    sendLog(TRANS_ERROR,"同步数据权限失败!");
                    app.debugInfo(sErrorText);
                }
            }catch (Exception ex){
                logInfo(-1,"执行同步数据权限失败");
                ex.printStackTrace();
                sendLog(TRANS_ERROR,"执行数据权限失败!");
            }finally {
                db.rollbacktrans();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    //忽略关闭异常
                }
            }
            logInfo(0,"数据权限同步结束");
        }
        return isok;
    }
    //----------------------------
    //同步盘点数据
    private boolean transPdQty(Connection con,DbService localDb,String curDb,String businessId){
        // Copies every row of the server table tb_qty_init into the local table of the same name,
        // with no high mark, no deletion phase and no transaction. Returns true only if the query
        // ran and every upsert succeeded: a failed write ends the loop, while an exception clears
        // the flag and the loop moves on to the next row.
        boolean issqlok = false;
        String sql = null;
        Statement iSql = null;

        if(con == null){
            issqlok = false;
        }else{
            logInfo(0,"开始进行盘点数据同步...");
            sql = "select c_barcode,c_itemname,n_price,n_saleprice," +
                    "c_spec,n_qty,d_create from " + curDb + ".dbo.tb_qty_init";
            ContentValues dataUser = new ContentValues();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                issqlok = true;
                while(iRet.next()){
                    String sTmp = iRet.getString("c_barcode");
                    dataUser.put("c_barcode", ""+sTmp);
                    dataUser.put("c_itemname", iRet.getString("c_itemname"));
                    dataUser.put("n_price", iRet.getDouble("n_price"));
                    dataUser.put("n_saleprice", iRet.getDouble("n_saleprice"));
                    dataUser.put("c_spec", iRet.getString("c_spec"));
                    // The count quantity is read as an int here.
                    dataUser.put("n_qty", iRet.getInt("n_qty"));
                    try{
                        if(!db.ReplaceInto("tb_qty_init",dataUser)){
                            sErrorText = db.getErrorText();
                            issqlok = false;
                            break;
                        }
                    }catch (Exception ee){
                        sErrorText = ee.getMessage();
                        ee.printStackTrace();
                        issqlok = false;
                    }
                }
                iRet.close();
                if(issqlok){
                    logInfo(0,"同步盘点库存成功!");
                }else{
                    logInfo(0,"同步盘点库存失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行测试语句失败");
                ex.printStackTrace();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            logInfo(0,"盘点库存信息同步结束");
        }
        return issqlok;
    }
    //同步档案并上传
    private boolean transMyGoods(Connection con,DbService localDb,String curDb,String businessId){
        // Downloads the server's tb_mygoods into a local table of the same name, then rewrites the
        // matching local count rows in tb_qty_pd with the downloaded name, sale price and spec.
        // The result returned is that of the final rewrite, not of the download.
        boolean issqlok = false;
        String sql = null;
        Statement iSql = null;
        if(con == null){
            issqlok = false;
        }else{
            // The local table is created if it does not exist before any download, so the upserts
            // below have a target.
            logInfo(0,"开始进行档案数据同步...");
            //创建本地档案
            localDb.execSQL("create table if not exists tb_mygoods("
                    +"c_barcode varchar(50) not null,"
                    +"c_name varchar(255) not null,"
                    +"c_spec varchar(50) null,"
                    +"c_unit varchar(20) null,"
                    +"n_saleprice numeric(14,2) null)");
            //从服务器下载档案
            logInfo(0,"准备同步服务端档案...");
            // No high mark: the whole server table is fetched on every run.
            sql = "select c_barcode,c_name,c_spec,c_unit,n_saleprice"
                + " from " + curDb + ".dbo.tb_mygoods";
            ContentValues dataUser = new ContentValues();
            try{
                iSql = con.createStatement();
                ResultSet iRet = iSql.executeQuery(sql);
                issqlok = true;
                while(iRet.next()){
                   String sTmp = iRet.getString("c_barcode");
                   dataUser.put("c_barcode", ""+sTmp);
                   dataUser.put("c_name", iRet.getString("c_name"));
                   dataUser.put("c_unit", iRet.getString("c_unit"));
                   dataUser.put("n_saleprice", iRet.getDouble("n_saleprice"));
                   dataUser.put("c_spec", iRet.getString("c_spec"));
                   try{
                       if(!localDb.ReplaceInto("tb_mygoods",dataUser)){
                           sErrorText = localDb.getErrorText();
                           issqlok = false;
                           break;
                       }
                   }catch (Exception ee){
                       sErrorText = ee.getMessage();
                       ee.printStackTrace();
                       issqlok = false;
                   }
                }
                iRet.close();
                if(issqlok){
                    logInfo(0,"同步档案数据成功!");
                }else{
                    logInfo(0,"同步档案数据失败!");
                }
            }catch (Exception ex){
                logInfo(-1,"执行档案数据失败");
                ex.printStackTrace();
            }
            if(iSql != null){
                try{
                    iSql.close();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            //更新档案名称到盘点表
            issqlok = localDb.execSQL("INSERT OR REPLACE INTO tb_qty_pd(c_barcode,c_itemname,n_saleprice, " +
                    "c_spec,c_create,n_qty,n_row) "
                    + "SELECT tb_mygoods.c_barcode, tb_mygoods.c_name,tb_mygoods.n_saleprice,"
                    + "tb_mygoods.c_spec,tb_qty_pd.c_create,tb_qty_pd.n_qty,tb_qty_pd.n_row " +
                    " FROM tb_qty_pd, tb_mygoods " +
                    "WHERE tb_qty_pd.c_barcode = tb_mygoods.c_barcode");
            // issqlok now holds the result of the join rewrite, which matches tb_qty_pd to
            // tb_mygoods on barcode and replaces each matching count row with the catalogue name,
            // sale price and spec while keeping its c_create, n_qty and n_row; count rows with no
            // catalogue match are left as they were.
            if(issqlok){
                logInfo(0,"同步成功!");
            }else{
                logInfo(1,"同步失败:" + localDb.getErrorText());
            }
            // Dumps the downloaded catalogue to the debug log.
            testLocalDb(localDb,"select c_barcode||c_name||c_spec from tb_mygoods", "mydb");
            logInfo(0,"档案数据同步结束");
        }
        return issqlok;
    }
    //同步单据信息
    private boolean transSheetData(Connection con,DbService localDb,String curDb,String businessId,String sheetNo){
        // Uploads one local order sheet to the server staging tables and hands it to the server
        // procedure p_o2o_sheet. The steps run in a fixed order, and each failure sends
        // TRANS_ERROR with a numbered code through isOkNow: reject a sheet the server already
        // approved, clear earlier staging rows for this number, insert the master row, insert the
        // detail rows, then call the procedure. doInBackground stops its sheet loop at the first
        // false result.
        boolean isok = false;
        String sql = null;
        ResultSet iRet = null;
        Cursor cursor = null;
        // Set before any message, so errors and the final TRANS_OVER carry TRANS_SHEETUPLOAD as
        // arg1.
        curDoing = TRANS_SHEETUPLOAD;
        //判断单据是否审核
        sql = "select d_app from " + curDb + ".dbo.v_o2o_sheet_master where c_reldj=? and c_flag='1'";
        // The sheet counts as approved when the view holds a row for it with c_flag '1'; any such
        // row blocks the upload.
        try{
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, sheetNo);
            iRet = ps.executeQuery();
            isok = true;
        }catch (Exception ex){
            isok = false;
            app.debugInfo("查询数据失败!");
            ex.printStackTrace();
        }
        // isOkNow reports a false step as TRANS_ERROR with its code and returns the same flag.
        if(!isOkNow(isok,"错误代码1,查询单据状态失败")){
            isok = false;
        }else{
            isok = false;
            if(iRet != null){
                try{
                    // A row in the result means the sheet is approved; a missing result set or a
                    // read error counts as not approved.
                    isok = iRet.next();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            if(isok){
                isOkNow(false, "错误代码2,单据已审核,不能再修改");
                isok = false;
            }else{
                app.debugInfo("开始上传数据!");
                //-----删除旧数据
                sql = "delete from " + curDb + ".dbo.tb_dj_dh_master_m where c_djno=?";
                try{
                    PreparedStatement ps = con.prepareStatement(sql);
                    ps.setString(1, sheetNo);
                    ps.executeUpdate();
                    isok = true;
                }catch (Exception ex){
                    isok = false;
                    app.debugInfo("清除原数据失败!");
                    ex.printStackTrace();
                }
                if(!isOkNow(isok,"错误代码3,清除原缓存数据失败")){
                    isok = false;
                }else{
                    //删除旧明细数据
                    sql = "delete from " + curDb + ".dbo.tb_dj_dh_detail_m where c_djno=?";
                    try{
                        PreparedStatement ps = con.prepareStatement(sql);
                        ps.setString(1, sheetNo);
                        ps.executeUpdate();
                        isok = true;
                    }catch (Exception ex){
                        isok = false;
                        app.debugInfo("清除原数据失败!");
                        ex.printStackTrace();
                    }
                    if(!isOkNow(isok,"错误代码4,清除原缓存数据失败")){
                        isok = false;
                    }else{
                        isok = false;
                        // count tracks the detail rows for the batch flushing further below.
                        int count = 0;
                        //上传主表数据
                        sql = "insert into " + curDb + ".dbo.tb_dj_dh_master_m(c_businessid,c_djno,c_djtype,"
                                + "c_stockid,c_stockname,c_custid,c_custname,c_djdate,c_djmanid,c_djman,c_remark,"
                                + "d_update,c_update,c_updater,d_approve,n_approve,n_maxrow,n_sendflag,c_djflag,"
                                + "n_qty,n_zk,n_amount,d_create,c_create,c_creater,c_tostock,c_tostockname) values("
                                + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        // The master insert binds 27 parameters from 28 local columns: column 25,
                        // c_links, is not bound on its own but, when non-empty, is folded into
                        // parameter 11, the remark.
                        try{
                            cursor = localDb.query(
                                    "select c_businessid,c_djno,c_djtype,c_stockid,c_stockname,c_custid,c_custname,"
                                    + "c_djdate,c_djmanid,c_djman,c_remark,d_update,c_update,c_updater,d_approve,"
                                    + "n_approve,n_maxrow,n_sendflag,c_djflag,n_qty,n_zk,n_amount,d_create,c_create,"
                                    + "c_creater,c_links,c_tostock,c_tostockname"
                                    + " from tb_dj_dh_master where c_djno=?",new String[]{sheetNo});
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        PreparedStatement mysql;
                        if(cursor != null){
                            // A sheet with no local master row ends the upload with code 5 before
                            // any server insert.
                            if(cursor.getCount()<1){
                                cursor.close();
                                isOkNow(false,"错误代码5,查询单据主表数据失败!");
                                return false;
                            }
                            cursor.moveToFirst();
                            try{
                                mysql =  con.prepareStatement(sql);
                                // Parameters 1 to 15 take the first 15 columns as strings; 16 to
                                // 18 are ints, 19 is a string, 20 to 22 are doubles and 23 to 25
                                // are strings, each taken from the column one below its position.
                                for(int i=0;i<15;i++){
                                    mysql.setString(i+1, cursor.getString(i));
                                }
                                mysql.setInt(16, cursor.getInt(15));
                                mysql.setInt(17, cursor.getInt(16));
                                mysql.setInt(18, cursor.getInt(17));
                                mysql.setString(19, cursor.getString(18));
                                mysql.setDouble(20, cursor.getDouble(19));
                                mysql.setDouble(21, cursor.getDouble(20));
                                mysql.setDouble(22, cursor.getDouble(21));
                                mysql.setString(23, cursor.getString(22));
                                mysql.setString(24, cursor.getString(23));
                                mysql.setString(25, cursor.getString(24));
                                // Example: c_links A with remark B gives parameter 11 as the
                                // contact-phone label followed by A;B, which overwrites the plain
                                // remark set in the loop above.
                                String tele = cursor.getString(25);
                                if(tele != null && tele.length()>0) {
                                    mysql.setString(11, "联系电话:" + tele
                                            + ";" + cursor.getString(10));
                                }
                                // c_tostock and c_tostockname come after c_links in the cursor, so
                                // they are read from columns 26 and 27.
                                mysql.setString(26,cursor.getString(26));
                                mysql.setString(27,cursor.getString(27));
                                // A batch of one row is executed at once; any exception here
                                // returns with code 7, and the cursor is still closed in finally.
                                mysql.addBatch();
                                mysql.executeBatch();
                                isok = true;
                            }catch(Exception ex){
                                ex.printStackTrace();
                                isOkNow(false,"错误代码7,执行主表更新出现异常:" + ex.getMessage());
                                return false;
                            }finally {
                                cursor.close();
                            }
                        }else{
                            // A null cursor means the local query itself failed, reported as code
                            // 6.
                            if(!isOkNow(false,"错误代码6,查询单据主表数据失败!"))
                                return false;
                        }
                        if(!isOkNow(isok,"错误代码8,执行主表更新出错错误!")){
                            isok = false;
                        }else{
                            isok = false;
                            //----上传明细数据
                            sql = "insert into " + curDb + ".dbo.tb_dj_dh_detail_m(c_businessid,"
                                    + "c_djno,c_itemno,c_itemname,c_subcode,c_barcode,c_unit,c_spec,c_update,"
                                    + "c_updater,d_create,c_creater,n_row,n_qty,n_saleprice,n_pfprice,n_price,"
                                    + "n_amount) "
                                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                            try{
                                // Detail rows bind 18 parameters: 12 strings, the row number as an
                                // int, then five doubles for quantity, prices and amount.
                                mysql =  con.prepareStatement(sql);
                                cursor = localDb.query("select c_businessid,c_djno,c_itemno,c_itemname,c_subcode,"
                                        + "c_barcode,c_unit,c_spec,c_update,c_updater,d_create,c_creater,n_row,"
                                        + "n_qty,n_saleprice,n_pfprice,n_price,n_amount"
                                        + " from tb_dj_dh_detail where c_djno=?",new String[]{sheetNo});
                                app.debugInfo("本次同步明细数为" + cursor.getCount());
                                if(cursor.moveToFirst()){
                                    do{
                                        for(int i=0;i<12;i++){
                                            mysql.setString(i+1,cursor.getString(i));
                                        }
                                        mysql.setInt(13,cursor.getInt(12));
                                        for(int i=13;i<18;i++){
                                            mysql.setDouble(i+1, cursor.getDouble(i));
                                        }
                                        mysql.addBatch();
                                        count ++;
                                        // The batch is flushed every 1000 rows and once more after
                                        // the loop. Example: 2500 rows run as batches of 1000,
                                        // 1000 and 500.
                                        if(count % 1000 == 0){
                                            mysql.executeBatch();
                                        }
                                    }while(cursor.moveToNext());
                                    mysql.executeBatch();
                                    mysql.close();
                                    // isok becomes true only when at least one detail row was
                                    // sent, so a sheet without details does not reach the
                                    // procedure, and doInBackground reports the failure.
                                    isok = true;
                                }
                                cursor.close();
                            }catch (Exception ex){
                                sendLog(TRANS_ERROR,"同步数据失败!");
                                ex.printStackTrace();
                            }
                            if(isok){
                                isok = false;
                                try{
                                    // The procedure takes the sheet number and this device's
                                    // number as an int, and returns the server sheet number in
                                    // output parameter 2; an empty result counts as failure, and
                                    // an explanatory text replaces the number.
                                    CallableStatement c = con.prepareCall("{call " + curDb + ".dbo.[p_o2o_sheet](?,?,?)}");
                                    c.setString(1, sheetNo);
                                    c.setInt(3, app.toInteger(app.getDeviceNumber()));
                                    c.registerOutParameter(2, Types.VARCHAR);
                                    c.execute();
                                    String newSheetNo = c.getString(2);
                                    if(newSheetNo.length()>0){
                                        // isProcessOK is set before sendLog, so the TRANS_OVER
                                        // message carries the outcome in arg2.
                                        isProcessOK = true;
                                        isok = true;
                                    }else{
                                        isProcessOK = false;
                                        newSheetNo = "无返回正确的单据信息!";
                                    }
                                    sendLog(TRANS_OVER, newSheetNo);
                                }catch (SQLException e) {
                                    // Server SQL errors go to the user as a tips dialog with the
                                    // driver's message; no TRANS_OVER is sent here, but the false
                                    // result makes doInBackground send one.
                                    sendLog(TRANS_TIPS, e.getMessage());
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                    sendLog(TRANS_ERROR, "处理单据失败!");
                                    sendLog(TRANS_TIPS, "处理单据失败!");
                                }
                            }
                        }
                    }
                }
            }
        }
        return isok;
    }
    //直接从服务器实时读取商品价格信息
    private boolean transGetPrice(Connection con,DbService localDb,String curDb,String businessId,String sheetNo){
        curDoing = TRANS_GETPRICE;
        boolean isok = false;
        try{
            app.debugError("call " + curDb + ".dbo.f_o2o_getshopprice,"
                    +"transNo=" + mTransNo
                    + ",mBranch=" + mBranchNo
                    + ",cusId="  + mSupCust
                    + ",itemNo=" + mItemNo
                    + ",mUnitFact=" + mUnitFactor
                    + ",mDiscount=" + mDiscount
                    + ",mOther=" + mOtherArg
            );
            // The JDBC call escape invokes f_o2o_getshopprice in the account database; arguments
            // are bound in the order mTransNo, mBranchNo, mSupCust, mItemNo, mUnitFactor,
            // mDiscount, mOtherArg.
            CallableStatement c = con.prepareCall("{call " + curDb + ".dbo.f_o2o_getshopprice(?,?,?,?,?,?,?)}");
            c.setString(1, mTransNo);
            c.setString(2, mBranchNo);
            c.setString(3, mSupCust);
            c.setString(4, mItemNo);
            c.setDouble(5, mUnitFactor);
            c.setDouble(6, mDiscount);
            c.setString(7, mOtherArg);
            ResultSet iRet = c.executeQuery();
            // Set before sendLog because sendLog puts isProcessOK into the TRANS_OVER message.
            isProcessOK = iRet.next();
            if (isProcessOK) {
                isok = true;
                app.debugError(String.valueOf("批发价:" + iRet.getDouble("n_price")));
                app.debugError(String.valueOf("库存:" + iRet.getDouble("n_qty")));
                sendLog(TRANS_OVER,iRet.getDouble("n_price") + "@" + iRet.getDouble("n_qty"));
            } else {
                // With no row, TRANS_OVER is still sent, now with isProcessOK false and a
                // not-found text, so the callback hears back in this case too.
                sendLog(TRANS_OVER, "未找到该商品信息");
            }
            iRet.close();
        }catch (SQLException sqlex) {
            String errinfo = sqlex.getMessage();
            // A driver message containing must, in any letter case, is replaced with a hint to
            // check the account database setting; the raw text still goes to the debug log.
            if (errinfo.toLowerCase().contains("must")){
                app.debugError(errinfo);
                errinfo = "取商品实时价格错误,请检查当前帐套设置是否正确!";
            }
            sendLog(TRANS_TIPS, errinfo);
        }catch (Exception ex){
            ex.printStackTrace();
            sendLog(TRANS_ERROR,"获取价格失败!");
        }
        return isok;
    }
    //审核单据
    private boolean transSheetApp(Connection con,DbService localDb,String curDb,String businessId,String sheetNo){
        // Approves one sheet through p_o2o_sheet_app with the sheet number and the current user
        // id. Output parameter 3, registered as DATE, holds the approval time, which is sent in
        // TRANS_OVER formatted as yyyy-MM-dd HH:mm:ss.
        curDoing = TRANS_SHEETAPP;
        boolean isok = false;
        try{
            CallableStatement c = con.prepareCall("{call " + curDb + ".dbo.[p_o2o_sheet_app](?,?,?)}");
            c.setString(1, sheetNo);
            c.setString(2, app.getUserId_2());
            c.registerOutParameter(3, Types.DATE);
            c.execute();
            // The text form is read only to test for an empty result; the date itself is read
            // again with getDate for formatting.
            String newSheetNo = c.getString(3);
            if(newSheetNo.length()>0){
                isProcessOK = true;
                newSheetNo = app.getDate(c.getDate(3),"yyyy-MM-dd HH:mm:ss");
                isok = true;
            }else{
                isProcessOK = false;
                newSheetNo = "无返回正确的单据信息!";
            }
            sendLog(TRANS_OVER, newSheetNo);
        }catch (SQLException e){
            // Server SQL errors show as a tips dialog; the false result makes doInBackground stop
            // the approval loop and send its own TRANS_OVER.
            sendLog(TRANS_TIPS, e.getMessage());
        }catch (Exception ex){
            ex.printStackTrace();
            sendLog(TRANS_ERROR,"处理单据失败!");
            sendLog(TRANS_TIPS,"审核单据失败,请到系统中查询单据是否正常!");
        }
        return isok;
    }
    //获取单据信息
    private boolean transSheetGet(Connection con,DbService localDb,String curDb,String businessId,String sheetNo){
        // Checks the approval state of one sheet on the server. TRANS_SHEETNO goes out first so
        // the callback knows which sheet the following messages describe; a row with c_flag '1'
        // sends TRANS_OVER with the approval time, any other flag sends nothing, and a missing row
        // sends TRANS_ERROR.
        boolean issqlok = false;
        String sql = null;
        ResultSet iRet = null;
        String sTmp;
        curDoing = TRANS_SHEETGET;
        sendLog(TRANS_SHEETNO,sheetNo);
        if(con == null){
            issqlok = false;
        }else{
            logInfo(0,"开始进行单据同步...");
            sql = "select c_flag,d_app from " + curDb + ".dbo.v_o2o_sheet_master where c_reldj=?";
            app.debugError("查询:" + sql);
            try{
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setString(1, sheetNo);
                iRet = ps.executeQuery();
                if (iRet.next()){
                    sTmp = iRet.getString("c_flag");
                    issqlok = true;
                    // Any flag other than the text 1 counts as not approved, and no message is
                    // sent for it.
                    if (sTmp.equals("1")){
                        isProcessOK = true;
                        sendLog(TRANS_OVER,app.getDate(iRet.getDate("d_app"),"yyyy-MM-dd HH:mm:ss"));
                    }else{
                        app.debugError("单据未审核");
                        issqlok = false;
                    }
                }else{
                    sendLog(TRANS_ERROR,"查询单据信息失败");
                }
            }catch (Exception ex){
                ex.printStackTrace();
                app.debugError("单据查询时出现异常!");
            }

            logInfo(0,"单据同步结束");
        }
        return issqlok;
    }
    //读取PC端盘点批次
    private boolean transGetPDPC(Connection con,DbService localDb,String curDb,String businessId) {
        // Lists the unapproved count batches for the stock id held in mTransData and sends them to
        // the callback as one TRANS_OVER text joined by semicolons. Example: batches P1, P2 and P3
        // arrive as P1;P2;P3; with no batches the text is empty, still with isProcessOK true.
        boolean issqlok = false;
        String sql;
        ResultSet iRet = null;
        StringBuilder list = new StringBuilder();
        curDoing = TRANS_GETPDPC;
        if (con == null) {
            issqlok = false;
        } else {
            sql = "select c_pcid from " + curDb + ".dbo.v_o2o_pdpc_list where n_approve=0 and c_stockid=?";
            app.debugError("查询:" + sql);
            try {
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setString(1, mTransData);
                iRet = ps.executeQuery();
                issqlok = true;
                while(iRet.next()){
                    // A separator goes before every id except the first, so the text never starts
                    // or ends with a semicolon.
                    if (list.length()>0){
                        list.append(";");
                    }
                    list.append(iRet.getString("c_pcid"));
                }
                isProcessOK = true;
                sendLog(TRANS_OVER, list.toString());
            }catch (SQLException sqlex){
                // SQL errors reach the user only as a tips dialog, with no TRANS_OVER for the
                // callback.
                sendLog(TRANS_TIPS,"查询批次信息失败:" + sqlex);
            }catch (Exception ex) {
                ex.printStackTrace();
                app.debugError("单据查询时出现异常!");
                isProcessOK = false;
            }
            logInfo(0, "批次查询结束");
        }
        return issqlok;
    }
    //上传盘点数据
    private boolean transPdData(Connection con,DbService localDb,String curDb,String businessId,boolean isAll){
        // Uploads the current user's local count rows to the server staging table tb_qty_pd_m,
        // marks them as sent locally, then calls p_o2o_pd for that user. With isAll false only
        // rows whose n_flag is 0 are sent; with isAll true every row of the user is sent again.
        boolean isok = false;
        String sql = null;
        int count  = 0;
        String sqlAll = "";
        app.debugInfo("开始上传数据!");
        //-----删除旧数据
        sql = "delete from " + curDb + ".dbo.tb_qty_pd_m where c_create=?";
        // The user's earlier staging rows are deleted first, so the staging table holds just this
        // upload; a failure here is logged and the upload continues.
        try{
            PreparedStatement del = con.prepareStatement(sql);
            del.setString(1, app.getUserId_2());
            del.executeUpdate();
        }catch (Exception ex){
            app.debugInfo("清除原数据失败!");
            ex.printStackTrace();
        }
        // The extra condition is appended to the local query text and holds no user data.
        if(!isAll)
            sqlAll = " and n_flag=0 ";
        //上传盘点数据
        sql = "insert into " + curDb + ".dbo.tb_qty_pd_m(c_barcode,c_itemname,n_price,"
                + "n_saleprice,c_spec,c_create,n_qty,n_row,d_create) "
                + "values(?,?,?,?,?,?,?,?,?)";
        try{
            PreparedStatement ps = con.prepareStatement(sql);
            Cursor cursor = localDb.query("select c_barcode,c_itemname,n_price,"
                    + "n_saleprice,c_spec,c_create,n_qty,n_row,d_create "
                    + "from tb_qty_pd where c_create=?" + sqlAll,new String[]{app.getUserId_2()});
            app.debugInfo("本次同步盘点商品数为" + cursor.getCount());
            // When the local query finds no rows, nothing is sent and no rows are marked; the
            // procedure below still runs.
            if (cursor.moveToFirst()){
                do{
                    app.debugInfo(cursor.getString(0) + ","+ cursor.getString(1) + ","+ cursor.getString(2));
                    ps.setString(1, cursor.getString(0));
                    ps.setString(2,cursor.getString(1));
                    ps.setDouble(3, cursor.getDouble(2));
                    ps.setDouble(4, cursor.getDouble(3));
                    ps.setString(5, cursor.getString(4));
                    ps.setString(6,cursor.getString(5));
                    ps.setDouble(7, cursor.getDouble(6));
                    ps.setDouble(8, cursor.getDouble(7));
                    ps.setString(9, cursor.getString(8));
                    ps.addBatch();
                    count ++;
                    // Rows are flushed every 1000 and once after the loop, as in transSheetData.
                    if(count % 1000 == 0){
                        ps.executeBatch();
                    }
                }while(cursor.moveToNext());
                ps.executeBatch();
                ps.close();
                // Only rows still at n_flag 0 are marked, so after an isAll upload the rows sent
                // earlier keep their flag of 1.
                localDb.execSQL("update tb_qty_pd set n_flag=1 where n_flag=0 and c_create=?",
                        new String[]{app.getUserId_2()});
                isok = true;
            }
            cursor.close();
            //开始同步盘点表
            CallableStatement c = con.prepareCall("{call " + curDb + ".dbo.p_o2o_pd(?)}");
            c.setString(1, app.getUserId_2());
            c.execute();
        }catch (Exception ex){
            sendLog(TRANS_ERROR,"同步数据失败!");
            ex.printStackTrace();
        }
        return isok;
    }
    //获取分拣单
    private boolean transPickSheetGet(Connection con,DbService localDb,String curDb,String businessId,String sheetNo){
        // Downloads one pick-plan sheet from the server table shu_pickplanningdetail into the
        // local table of the same name, then derives its distinct class rows into shu_pick_clsinfo
        // and its distinct item rows into shu_pick_iteminfo. The derived inserts run after every
        // detail row has been written, so they see the full sheet.
        boolean issqlok = false;
        String sql = null;
        ResultSet iRet = null;
        curDoing = TRANS_PICKSHEET;
        // TRANS_PICKSHEET is sent as the message code with the sheet number; the built-in handler
        // has no case for it, so only a caller-supplied Handler sees it.
        sendLog(TRANS_PICKSHEET,sheetNo);
        if(con == null){
            issqlok = false;
        }else{
            logInfo(0,"正在获取单据信息...");
            sql = "select sheet_no,branch_no,branch_name,item_clsno,item_clsname,"
                    + "item_no,item_name,item_subno,unit_no,n_qty,n_pickflag,"
                    + "d_picked_start,d_picked_end from " + curDb
                    + ".dbo.shu_pickplanningdetail where sheet_no=?";
            app.debugError("查询:" + sql);
            try{
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setString(1, sheetNo);
                // The sheet number is bound as a parameter; one ContentValues is reused because
                // every key is put again for every row.
                iRet = ps.executeQuery();
                ContentValues cv = new ContentValues();
                while (iRet.next()){
                    cv.put("sheet_no",iRet.getString("sheet_no"));
                    cv.put("branch_no",iRet.getString("branch_no"));
                    cv.put("branch_name",iRet.getString("branch_name"));
                    cv.put("item_clsno",iRet.getString("item_clsno"));
                    cv.put("item_clsname",iRet.getString("item_clsname"));
                    cv.put("item_no",iRet.getString("item_no"));
                    cv.put("item_name",iRet.getString("item_name"));
                    cv.put("item_subno",iRet.getString("item_subno"));
                    cv.put("unit_no",iRet.getString("unit_no"));
                    cv.put("n_qty",iRet.getDouble("n_qty"));
                    cv.put("n_pickflag",iRet.getDouble("n_pickflag"));
                    cv.put("d_picked_start",iRet.getString("d_picked_start"));
                    cv.put("d_picked_end",iRet.getString("d_picked_end"));
                    localDb.ReplaceInto("shu_pickplanningdetail",cv);
                }
                app.debugInfo("准备生成分拣单对应类别信息");
                // replace into over the distinct projection adds the classes and items of this
                // sheet only, filtered by the bound sheet number.
                sql = "replace into shu_pick_clsinfo(sheet_no,item_clsno,item_clsname) "
                    + "select distinct sheet_no,item_clsno,item_clsname from shu_pickplanningdetail where sheet_no=?";
                localDb.execSQL(sql, new String[]{sheetNo});
                app.debugInfo("准备生成分拣单对应商品信息");
                sql = "replace into shu_pick_iteminfo(sheet_no,item_clsno,item_no,item_name,item_subno,unit_no) "
                    + "select distinct sheet_no,item_clsno,item_no,item_name,item_subno,unit_no from shu_pickplanningdetail where sheet_no=?";
                localDb.execSQL(sql, new String[]{sheetNo});
                // True once the download and both derivations have run without an exception.
                issqlok = true;
            }catch (Exception ex){
                ex.printStackTrace();
                app.debugError("单据查询时出现异常!");
            }
            logInfo(0,"单据同步结束");
        }
        return issqlok;
    }

    @Override
    protected String doInBackground(String... params) {
        // Runs on the AsyncTask worker thread, reports only through sendLog, and always returns
        // null. Order: choose the URL, connect to the master database, bring the master schema up
        // to date, read the account database name, run the upgrade checks for that database, then
        // either finish the test or run transList in order, and finally close the connection.
        connectionClass = new ConnectionClass();        //Connection Class Object
        String url;
        // A test with a non-empty dbUrl connects there; otherwise the configured server address is
        // used.
        if (isTest && dbUrl.length() > 0) {
            url = dbUrl;
        }else{
            url = app.getDbServerUrl();
        }
        if (url == null || url.length() < 1){
            // A missing address ends the task at once with TRANS_OVER and isProcessOK false, so
            // the callback learns of the failure.
            sendLog(TRANS_OVER,"服务器地址未设置,连接失败!");
        }else {
            // The connection is opened on the master database; job methods reach business objects
            // through the curDb prefix.
            Connection con = connectionClass.CONN(url,"master");
            if (con == null) {
                // Both an error dialog and a TRANS_OVER are sent, so the user and the callback
                // each hear of the failure.
                sendLog(TRANS_ERROR, "访问服务器失败!");
                sendLog(TRANS_OVER, "连接服务器失败,请检查网络!");
            } else {
                sendLog(TRANS_DOING, "与服务器通讯成功,正在获取帐套信息;");
                // The master schema is brought up to date before getCurDb reads its v_o2o_getcurdb
                // view.
                updateMaster(con,app.getCurDb(),app.getMasterDbVer());
                if (!getCurDb(con)) {
                    sendLog(TRANS_ERROR, "获取帐套信息失败!");
                    sendLog(TRANS_OVER, "获取帐套信息失败,请检查帐套配置!");
                    try {
                        con.close();
                    } catch (Exception e) {
                        //忽略关闭异常
                    }
                } else {
                    // The schema checks and the jobs below use the name that getCurDb has just
                    // stored as their database prefix.
                    connectionClass.upGrade(app,con,app.getCurDb()); //检查更新
                    updateBiz(con,app.getCurDb(),app.getDbVer()); //更新
                    app.debugInfo("测试状态:" + isTest);
                    // beginTimer here pairs with the endTimer after the job loop.
                    app.beginTimer();
                    if (isTest) {
                        // The test reports success with the account database name and skips every
                        // job.
                        isProcessOK = true;
                        sendLog(TRANS_OVER, "连接成功,当前帐套为" + app.getCurDb());
                    } else {
                        // Codes are matched with equals, and the first match wins. Sync jobs are
                        // wrapped in TRANS_START and TRANS_STEP messages, while the sheet, price
                        // and batch jobs report through the TRANS_OVER messages they send
                        // themselves.
                        for (int i = 0; i < transList.length; i++) {
                            if (transList[i].equals(DATA_USER)) {
                                sendLog(TRANS_START, "正在同步用户信息,请稍候...");
                                sendLog(TRANS_STEP, "正在同步用户信息...");
                                transUser(con, db, app.getCurDb(), app.getCurShopId());
                                sendLog(TRANS_STEP, "完成用户信息同步");
                            }else if (transList[i].equals(DATA_GOODS)) {
                                sendLog(TRANS_START, "正在同步档案信息,请稍候...");
                                sendLog(TRANS_STEP, "正在同步档案信息...");
                                transGoods(con, db, app.getCurDb(), app.getCurShopId());
                                sendLog(TRANS_STEP, "完成档案信息同步");
                            }else if (transList[i].equals(DATA_STOCKQTY)) {
                                sendLog(TRANS_START, "正在同步库存信息,请稍候...");
                                sendLog(TRANS_STEP, "正在同步库存信息...");
                                transStockQty(con, db, app.getCurDb(), app.getCurShopId());
                                sendLog(TRANS_STEP, "完成库存信息同步");
                            }else if (transList[i].equals(DATA_PD)) {
                                sendLog(TRANS_START,"正在同步盘点信息,请稍候...");
                                // DATA_PD sends only rows not yet flagged as uploaded.
                                transPdData(con, db, app.getCurDb(), app.getCurShopId(), false);
                            }else if (transList[i].equals(DATA_STOCK)) {
                                sendLog(TRANS_START, "正在同步仓库信息,请稍候...");
                                sendLog(TRANS_STEP, "正在同步仓库信息...");
                                transStockInfo(con, db, app.getCurDb(), app.getCurShopId());
                                sendLog(TRANS_STEP, "完成仓库信息同步");
                            }else if (transList[i].equals(DATA_PDALL)) {
                                sendLog(TRANS_START,"正在同步盘点信息,请稍候...");
                                // DATA_PDALL sends every count row of the user again.
                                transPdData(con, db, app.getCurDb(), app.getCurShopId(), true);
                            }else if (transList[i].equals(DATA_MAN)) {
                                sendLog(TRANS_START, "正在同步业务员信息,请稍候...");
                                sendLog(TRANS_STEP, "正在同步业务员信息...");
                                transMan(con, db, app.getCurDb(), app.getCurShopId());
                                sendLog(TRANS_STEP, "完成业务员信息同步");
                            }else if (transList[i].equals(DATA_CUST)) {
                                sendLog(TRANS_START, "正在同步客户信息,请稍候...");
                                sendLog(TRANS_STEP, "正在同步客户信息...");
                                transCustInfo(con, db, app.getCurDb(), app.getCurShopId());
                                sendLog(TRANS_STEP, "完成客户信息同步");
                            }else if (transList[i].equals(DATA_PARM)) {
                                sendLog(TRANS_START, "正在同步参数信息,请稍候...");
                                sendLog(TRANS_STEP, "正在同步参数信息...");
                                transSysParm(con, db, app.getCurDb(), app.getCurShopId());
                                sendLog(TRANS_STEP, "完成参数信息同步");
                            }else if (transList[i].equals(DATA_DATAGRANT)) {
                                sendLog(TRANS_START, "正在同步数据权限,请稍候...");
                                sendLog(TRANS_STEP, "正在同步数据权限信息...");
                                transDataGrant(con, db, app.getCurDb(), app.getCurShopId());
                                sendLog(TRANS_STEP, "数据权限同步完成");
                            }else if (transList[i].equals(DATA_PICKSHEET)) {
                                sendLog(TRANS_START, "正在同步分拣单,请稍候...");
                                sendLog(TRANS_STEP, "正在同步分拣单信息...");
                                if (sheetNoList != null) {
                                    for (int j = 0; j < sheetNoList.length; j++) {
                                        // Each pick-sheet result goes into isProcessOK; the loop
                                        // stops at the first failure and reports it with
                                        // TRANS_OVER.
                                        isProcessOK = transPickSheetGet(con, db, app.getCurDb(), app.getCurShopId(), sheetNoList[j]);
                                        if(!isProcessOK){
                                            sendLog(TRANS_OVER, "上传单据[" + sheetNoList[j] + "]失败!");
                                            break;
                                        }
                                    }
                                }
                                sendLog(TRANS_STEP, "分拣单同步完成");
                            }else if (transList[i].equals(DATA_SHEET)) {
                                sendLog(TRANS_START, "正在上传单据,请稍候...");
                                if (sheetNoList != null) {
                                    for (int j = 0; j < sheetNoList.length; j++) {
                                        // The upload loop stops at the first failure; each
                                        // successful upload has already sent its own TRANS_OVER
                                        // with the server sheet number.
                                        isProcessOK = transSheetData(con, db, app.getCurDb(), app.getCurShopId(), sheetNoList[j]);
                                        if(!isProcessOK){
                                            sendLog(TRANS_OVER, "上传单据[" + sheetNoList[j] + "]失败!");
                                            break;
                                        }
                                    }
                                }
                            }else if (transList[i].equals(DATA_SHEETAPP)) {
                                sendLog(TRANS_START, "正在审核单据,请稍候...");
                                if (sheetNoList != null) {
                                    for (int j = 0; j < sheetNoList.length; j++) {
                                        isProcessOK = transSheetApp(con, db, app.getCurDb(), app.getCurShopId(), sheetNoList[j]);
                                        if(!isProcessOK){
                                            sendLog(TRANS_OVER, "审核单据[" + sheetNoList[j] + "]失败!");
                                            break;
                                        }
                                    }
                                }
                            }else if (transList[i].equals(DATA_GETPRICE)) {
                                // The price job reads its arguments from the m fields, and an
                                // empty string is passed as the sheet number.
                                isProcessOK = transGetPrice(con, db, app.getCurDb(), app.getCurShopId(),"");
                            }else if (transList[i].equals(DATA_GETPDPC)) {
                                isProcessOK = transGetPDPC(con, db, app.getCurDb(), app.getCurShopId());
                            }else if (transList[i].equals(DATA_GETPDINIT)) {
                                isProcessOK = transStockInitQty(con, db, app.getCurDb(), app.getCurShopId());
                            }else if (transList[i].equals(DATA_SHEETGET)) {
                                sendLog(TRANS_START, "正在同步单据,请稍候...");
                                sendLog(TRANS_STEP, "正在同步单据信息...");
                                if(sheetNoList != null){
                                    for(int j=0;j<sheetNoList.length;j++){
                                        app.debugError("单据:" + sheetNoList[j]);
                                        // Approval state is queried for every sheet, whatever the
                                        // results for the earlier ones.
                                        transSheetGet(con, db, app.getCurDb(), app.getCurShopId(), sheetNoList[j]);
                                    }
                                }
                                sendLog(TRANS_STEP, "单据信息同步完成");
                            }else if(transList[i].equals(DATA_MYGOODS)){
                                transMyGoods(con,db,app.getCurDb(),app.getCurShopId());
                            }else{
                                // Codes with no branch, including DATA_PRICE and DATA_TEST outside
                                // test mode, are only logged.
                                logInfo(i,transList[i]);
                            }
                        }
                    }
                    // The timer ends only on the path where the account database was read.
                    app.endTimer();
                    try {
                        con.close();
                    } catch (Exception e) {
                        //忽略关闭异常
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute(){
        // AsyncTask calls this on the UI thread before doInBackground, so the progress view can be
        // touched here.
        super.onPreExecute();
        if(pbbar != null) {
            pbbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        // Runs on the UI thread after doInBackground returns; hideTips also clears the waiting tip
        // opened by TRANS_START messages.
        super.onPostExecute(s);
        if(pbbar != null) {
            pbbar.setVisibility(View.GONE);
        }
        hideTips();
    }

    void logInfo(int rtn,String info){
        // The log tag carries rtn: 0 for stage messages, -1 for failures, and a running row count
        // during downloads.
        Log.d("用户信息同步(" + rtn + ")",info);
    }
    private void hideTips(){
        // Called from onPostExecute on the UI thread; waitTips receives empty text once the jobs
        // have ended.
        if(pbbar != null) {
            pbbar.setVisibility(View.GONE);
        }
        app.waitTips(context,"");
    }
    private boolean isOkNow(boolean isok,String info){
        // Returns isok unchanged and sends info as TRANS_ERROR when it is false, which lets
        // transSheetData report each numbered failure in one call.
        if (isok){
            return true;
        }else{
            sendLog(TRANS_ERROR,info);
            return false;
        }
    }
    //----------------------------------------------
    //用于更新Master数据库，即系统配置库，以系统的软件类型和当前版本号为准，如果Master库与当前版本不同，则更新
    private boolean updateMaster(Connection con,String curDb,String dbVer){
        // Compares the version text in master.dbo.v_icloud_ver with dbVer. When they differ, it
        // runs the asset script master_ plus the soft type plus .sql against the master database
        // and then recreates the view with dbVer, so the next run finds the versions equal and
        // skips the script. Example: soft type A reads master_A.sql. With no soft type, nothing
        // runs.
        boolean isok = true;
        app.debugInfo("澳博软件:进行Master更新....");
        if (app.getSoftType().length() < 1){
            app.debugError("未指定软件版本,不进行更新处理!");
            isok = false;
        }else {
            String filename = "master_" + app.getSoftType() + ".sql";
            String rtn = querySQL(con,"select c_ver from master.dbo.v_icloud_ver");
            if (rtn.equals(dbVer)){
                app.debugInfo("Master库更新--后台数据库版本为最新[" + rtn + "],无需升级!");
            }else{
                app.debugInfo("Master库更新--当前版本为[" +rtn+ "],最新版为[" + dbVer + "],准备升级...");
                // No database switch is passed here, because the connection was opened on master.
                isok = execSQL(con,filename,"",getVerUpdateSQL(dbVer));
            }
        }
        return isok;
    }
    //更新业务数据
    private boolean updateBiz(Connection con,String curDb,String dbVer){
        // Same version check for the account database: the view is read through the curDb prefix,
        // and the script biz_ plus the soft type plus .sql runs after a use statement, so its
        // unqualified names resolve in that database.
        boolean isok = true;
        app.debugInfo("澳博软件:进行" + curDb + "更新....");
        if (app.getSoftType().length() < 1){
            app.debugError("未指定软件版本,不进行更新处理!");
            isok = false;
        }else {
            String filename = "biz_" + app.getSoftType() + ".sql";
            String rtn = querySQL(con,"select c_ver from " + curDb + ".dbo.v_icloud_ver");
            if (rtn.equals(dbVer)){
                app.debugInfo("业务库更新--后台数据库版本为最新[" + rtn + "],无需升级!");
            }else{
                app.debugInfo("业务库更新--当前版本为[" +rtn+ "],最新版为[" + dbVer + "],准备升级...");
                isok = execSQL(con,filename,"use " + curDb,getVerUpdateSQL(dbVer));
            }
        }
        return isok;
    }
    //获取版本更新用的SQL语句
    private String[] getVerUpdateSQL(String ver){
        // Drops and recreates the version view so that it returns ver as its single column; ver is
        // placed inside the quotes of the statement text.
        return new String[]{
                "if (OBJECT_ID('v_icloud_ver') is not null) drop view v_icloud_ver",
                "create view v_icloud_ver(c_ver) as select '" + ver + "'"
        };
    }
    //读取SQL语句并执行
    private boolean execSQL(Connection con,String file,String preSQL,String[] lastSql){
        // Builds one list of statements and runs it in order on one Statement: preSQL if given,
        // the asset script split at lines holding only GO, any text after the last GO, then
        // lastSql. Execution stops at the first failing statement, which sends TRANS_ERROR and
        // logs its text; statements run before it stay applied. Example: script lines a, GO, b
        // give the pieces a and b, each ending in a newline.
        boolean isok = false;
        Statement st = null;
        String sql = "";
        ArrayList<String> list = new ArrayList<String>();

        try{
            st = con.createStatement();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        if (st == null){
            sendLog(TRANS_ERROR,"创建执行对象出错!");
            app.debugError("澳博软件:创建执行对象出错!");
            isok = false;
        }else {
            // preSQL is queued first, so a use statement switches the database before the script
            // runs.
            if (preSQL.length() > 0)
                list.add(preSQL);

            app.debugInfo("澳博软件:进行数据库更新....");
            try {
                AssetManager am = context.getAssets();
                InputStream is = am.open(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String str;
                try {
                    while ((str = br.readLine()) != null) {
                        // The line is trimmed and upper-cased before comparison, so lines such as
                        // go with surrounding spaces also split.
                        if(str.toUpperCase().trim().equals("GO")){
                            list.add(sb.toString());
                            //需要新建一个sb,否则会被执行两次
                            sb = new StringBuilder();
                        }else {
                            sb.append(str + "\n");
                        }
                    }
                    // Text after the last separator forms a final statement.
                    if(sb.length()>0){
                        list.add(sb.toString());
                    }
                    is.close();
                    br.close();
                    // lastSql is added only after the whole script has been read, so a missing or
                    // unreadable asset leaves the version view unchanged, while any statements
                    // already collected still run.
                    if (lastSql != null){
                        for (int i=0;i<lastSql.length;i++){
                            list.add(lastSql[i]);
                        }
                    }
                } catch (IOException e) {
                    app.debugError("澳博软件:打开文件出错:" + e.getMessage());
                    e.printStackTrace();
                }
            }catch (Exception ex){
                ex.printStackTrace();
                app.debugError("澳博软件:" + file + "文件不存在;");
            }

            try {
                // sql keeps the statement being run, so the failing one can be logged.
                for (int i=0;i<list.size(); i++){
                    sql = list.get(i);
                    st.execute(sql);
                }
                isok = true;
            }catch (Exception ex){
                sendLog(TRANS_ERROR,"更新失败!");
                ex.printStackTrace();
                app.debugError("出错的SQL:" + sql);
            }
            app.debugError("澳博软件:数据库更新完毕!");
        }
        return isok;
    }
    //查询SQL语句并返回结果
    private String querySQL(Connection con, String sql){
        // Returns the first column of the last row as text; no rows, a NULL value or any exception
        // give an empty string. The version checks compare this text with the expected version.
        String rtn = "";
        try{
            Statement iSql = con.createStatement();
            ResultSet iRet = iSql.executeQuery(sql);
            while (iRet.next()){
                rtn = iRet.getString(1);
                if (rtn==null)
                    rtn = "";
            }
            iRet.close();
            iSql.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return rtn;
    }
}
