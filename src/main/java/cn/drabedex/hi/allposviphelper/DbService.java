/*
 * Manages the app's local SQLite file allpos_sales.db through SQLiteOpenHelper and wraps reads,
 * writes and transactions in methods that report failure by their return value. onCreate builds
 * the payment tables and then calls onUpgrade, whose create-if-not-exists script builds the sales
 * detail table, so fresh installs and upgraded files end with the same schema. Access goes through
 * the lazily opened, cached readdb and writedb handles. Failures store their message in ErrorText,
 * which getErrorText returns. cursor2ArrayList turns a query result into a list of string maps and
 * keeps per-column totals from its latest call, which getSumQty reads.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DbService extends SQLiteOpenHelper{
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade the next time an existing file is opened.
     */
    private static final int  dbVersion=3;
    private static final String dbName="allpos_sales.db";

    /**
     * Message of the most recent failure. It is never cleared on success, so it may come from an
     * earlier call than the latest one.
     */
    private String ErrorText;

    private SQLiteDatabase readdb=null;
    private SQLiteDatabase writedb=null;

    //当前查询结果中各合计列的合计值
    double[] mSumQty=null;

    public DbService(Context context) {
        super(context,dbName,null,dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        ArrayList<String> sql=new ArrayList<>();

        //支付流水表
        sql.add("create table if not exists acc_paylist(" +
                "    c_tenantid varchar(32) not null," +
                "    c_tenantname varchar(255) null," +
                "    c_shopid varchar(32) not null," +
                "    c_shopname varchar(255) null," +
                "    c_sheetno varchar(30) not null," +
                "    n_index int not null," +
                "    n_amount numeric(14,2) not null default 0," +
                "    c_paytype varchar(20) not null," +
                "    c_payname varchar(30) not null," +
                "    c_payid varchar(50) null," +
                "    n_paymoney numeric(14,2) not null default 0," +
                "    d_paytime DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime'))," +
                "    n_transflag int default 0," +
                "    c_flowno varchar(255) null," +
                "    c_remark varchar(255) null," +
                "    c_create varchar(32)," +
                "    c_creator varchar(32)," +
                "    d_create DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime'))," +
                "    constraint pk_businessid primary key(c_sheetno,n_index)" +
                ")");

        sql.add("create table if not exists acc_noendpay(" +
                "    c_outtradeno varchar(32) not null," +
                "    c_payid varchar(32) null," +
                "    n_amount numeric(14,2) not null default 0," +
                "    c_url varchar(500) null," +
                "    n_payed int not null default 0," +
                "    c_create varchar(32)," +
                "    c_creator varchar(32)," +
                "    d_create DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime'))," +
                "    constraint pk_acc_noendpay primary key(c_outtradeno)" +
                ")");


        // Each statement has its own try, so a failure is logged and the remaining tables are
        // still created.
        for(int i=0;i<sql.size();i++) {
            try {
                db.execSQL(sql.get(i));
                Log.d("初始化数据库阶段1成功", ""+(i+9)+sql.get(i));
            } catch (Exception ex) {
                Log.e("初始化数据库阶段1失败",sql.get(i)+"\n"+ex.getMessage());
            }
        }

        //加入后续升级脚本
        onUpgrade(db,dbVersion,dbVersion);

        loadDemoData(db);
    }

    /**
     * Ignores oldVersion and newVersion. Every statement is create-if-not-exists, so running it on
     * any upgrade, or again from onCreate, leaves existing tables and their data as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArrayList<String> sql =new ArrayList<>();

        //销售明细表
        sql.add("create table if not exists pos_salelist(" +
                "    c_tenantid varchar(32) null," +
                "    c_tenantname varchar(255) null," +
                "    c_shopid varchar(32) null," +
                "    c_shopname varchar(255) null," +
                "    c_sheetno varchar(30) not null," +
                "    n_index int not null," +
                "    row int null," +
                "    sell_way varchar(10) not null default 'A'," +
                "    n_jh varchar(20) default ''," +
                "    c_itemno varchar(32) null," +
                "    c_itemname varchar(255) null," +
                "    c_inputcode varchar(50) null," +
                "    c_subcode varchar(50) null," +
                "    n_qty numeric(14,2) not null default 0," +
                "    n_sourceprice numeric(14,2) not null default 0," +
                "    n_saleprice numeric(14,2) not null default 0," +
                "    n_amount numeric(14,2) not null default 0," +
                "    n_payed int default 0," +
                "    c_create varchar(32)," +
                "    c_creator varchar(32)," +
                "    d_create DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime'))," +
                "    constraint pk_pos_salelist primary key(c_sheetno,n_index)" +
                ")");

        // Failures are logged per statement and never abort the upgrade.
        for(int i=0;i<sql.size();i++) {
            try {
                db.execSQL(sql.get(i));
                Log.d("升级数据库阶段2成功", ""+(i)+"-"+sql.get(i));
            } catch (Exception ex) {
                Log.e("升级数据库阶段2失败",""+(i)+"-\n"+ex.getMessage());
            }
        }
    }

    /**
     * Returns null when the database cannot be opened or the SQL fails, with the message in
     * ErrorText. Otherwise the caller owns the cursor and must close it.
     */
    public Cursor query(String sql, String[] args) {
        Cursor cursor=null;
        if(getReaddb()==null) {
            cursor=null;
        } else {
            try {
                cursor = readdb.rawQuery(sql, args);
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorText=ex.getMessage();
            }

        }
        return cursor;
    }

    /**
     * Logs the first column of every row as a string, numbered from 1, and closes the cursor. A
     * null cursor is only logged.
     */
    public void testDb(String sql, String[] args) {
        int row=0;
        Cursor cursor=query(sql,args);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.moveToFirst();
                do {
                    Log.d("本地库测试",(++row)+"-"+cursor.getString(0));
                }while (cursor.moveToNext());
                cursor.close();
            } else {
                Log.e("本地库测试","无数据！");
                cursor.close();
            }
        } else {
            Log.e("本地库测试","Cursor返回为空 ！");
        }
    }

    /**
     * Collects the SQL and, for each row, every column as name=value into one text block, then
     * logs it. Errors are printed and otherwise ignored.
     */
    public void testDb2(String sql) {
        StringBuilder sb=new StringBuilder();
        if(getReaddb()!=null) {
            sb.append("查询SQL:"+sql+"\n");
            try {
                Cursor cursor = query(sql,new String[]{});
                if (cursor != null) {
                    String[] colNames=new String[cursor.getColumnCount()];
                    for(int i=0;i<cursor.getColumnCount();i++) {
                        colNames[i]=cursor.getColumnName(i);
                    }
                    cursor.moveToFirst();
                    int iRow=cursor.getCount();
                    for(int i=0;i<iRow;i++) {
                        sb.append("row="+(i+1));
                        HashMap<String,String> data=new HashMap<>();
                        for(int j=0;j<colNames.length;j++) {
                            String value=cursor.getString(j);
                            sb.append("\t"+colNames[j]+"="+value);
                        }
                        sb.append("\n");
                        cursor.moveToNext();
                    }

                    cursor.close();
                    Log.e("测试数据",sb.toString());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    //清除本地库数据
    public boolean clearBizData(boolean isAll) {
        // The statement list is empty, so no SQL runs. The result is false only when the writable
        // database cannot be opened.
        ArrayList<String> sql =new ArrayList<>();
        boolean isOk=true;
        SQLiteDatabase db=getWritedb();
        if(db==null) {
            isOk=false;
            Log.d("获取可写库失败","获取库返回为null");
        } else {
            for (int i = 0; i < sql.size(); i++) {
                try {
                    db.execSQL(sql.get(i));
                    Log.d("执行清除成功", "" + i + "-" + sql.get(i));
                } catch (Exception ex) {
                    Log.e("执行清除失败", "" + i + "-\n" + ex.getMessage());
                }
            }
        }
        return isOk;
    }

    /**
     * True only if the statement ran. The args bind to the ? placeholders in order.
     */
    public boolean execSQL(String sql,Object[] args) {
        boolean isok=false;
        if(getWritedb()==null) {
            isok=false;
        } else {
            try {
                writedb.execSQL(sql,args);
                isok=true;
            } catch (Exception ex) {
                ErrorText=ex.getMessage();
            }
        }
        return isok;
    }


    /**
     * Same as the overload above, but for SQL without bound arguments.
     */
    public boolean execSQL(String sql) {
        boolean isok=false;
        if(getWritedb()==null) {
            isok=false;
        } else {
            try {
                writedb.execSQL(sql);
                isok=true;
            } catch (Exception ex) {
                ErrorText=ex.getMessage();
            }
        }
        return isok;
    }

    //替换原有数据，按照主键自动处理
    public boolean ReplaceInto(String tablename, ContentValues values) {
        boolean isok=false;
        if(getWritedb()==null) {
            isok=false;
        } else {
            try {
                // SQLite REPLACE deletes the row that conflicts on the primary key and then
                // inserts. Columns missing from values get their defaults, not their old values.
                // Any other constraint failure throws, so it is reported as false.
                writedb.replaceOrThrow(tablename, null, values);
                isok=true;
            } catch (Exception ex) {
                Log.e("",ex.getMessage());
                ErrorText=ex.getMessage();
            }
        }
        return isok;
    }

    //插入数据
    public boolean InsertInto(String tablename, ContentValues values) {
        boolean isok=false;
        if(getWritedb()==null) {
            isok=false;
        } else {
            try {
                // A duplicate key or other constraint failure throws, so it is reported as false.
                writedb.insertOrThrow(tablename, null, values);
                isok=true;
            } catch (Exception ex) {
                ErrorText=ex.getMessage();
            }
        }
        return isok;
    }

    //更新数据
    public boolean UpdateInfo(String tablename, ContentValues values, String where, String[] args) {
        boolean isok=false;
        if(getWritedb()==null) {
            isok=false;
        } else {
            try {
                // The affected-row count is discarded, so a where clause that matches no rows
                // still returns true.
                writedb.update(tablename,values,where,args);
                isok=true;
            } catch (Exception ex) {
                ErrorText=ex.getMessage();
            }
        }
        return isok;
    }


    public String getErrorText() {return ErrorText;}

    //开启事务
    public boolean begintrans(){
        // Must be paired with committrans or rollbacktrans on the same cached writedb and the same
        // thread, because Android SQLite transactions belong to the thread that began them.
        boolean isok=false;
        if(getWritedb()==null) {
            isok=false;
        } else {
            try {
                writedb.beginTransaction();
                isok=true;
            } catch (Exception ex) {
                ErrorText=ex.getMessage();
            }
        }
        return isok;
    }

    //提交事务
    public boolean committrans() {
        boolean isok=false;
        if(getWritedb()==null) {
            isok=false;
        } else {
            try {
                // Marking the transaction successful is what makes endTransaction commit rather
                // than roll back.
                writedb.setTransactionSuccessful();
                isok=true;
            } catch (Exception ex) {
                ErrorText=ex.getMessage();
            } finally {
                // Runs in finally so the transaction is ended even if marking it successful
                // throws.
                writedb.endTransaction();
            }
        }
        return isok;
    }

    //回滚事务
    public boolean rollbacktrans() {
        boolean isok=false;
        if(getWritedb()==null) {
            isok=false;
        } else {
            try {
                // Ending without setTransactionSuccessful rolls back every change made since
                // begintrans.
                writedb.endTransaction();
                isok=true;
            } catch (Exception ex) {
                ErrorText=ex.getMessage();
            }
        }
        return isok;
    }
    //加载示例数据
    public void loadDemoData(SQLiteDatabase db) {

    }


    /**
     * Opens the database once and reuses the handle. A failed open leaves readdb null, and the
     * next call tries again. The first open runs onCreate or onUpgrade when the file needs it.
     */
    private SQLiteDatabase getReaddb() {
        if(readdb!=null) {
            //已有实例直接返回
        } else {
            try {
                this.readdb = this.getReadableDatabase();
            }catch(Exception ex) {
                ErrorText=ex.getMessage();
            }
        }
        return readdb;
    }

    /**
     * Same caching as getReaddb, applied to the writable handle that every write and transaction
     * method uses.
     */
    private SQLiteDatabase getWritedb() {
        if (writedb != null) {
            //已有实例直接返回
        } else {
            try {
                writedb = this.getWritableDatabase();
            }catch(Exception ex) {
                Log.e("getWritedb:",ex.getMessage());
                ErrorText=ex.getMessage();
            }
        }
        return writedb;
    }

    public void clearDB(Context context) {
        try {
            // Exceptions are swallowed. The open database is closed and the cached readdb and
            // writedb are dropped first, so the next use opens the new file.
            close();
            readdb=null;
            writedb=null;
            context.deleteDatabase(dbName);
        } catch (Exception ex) {}
    }

    /**
     * Closes whichever cached handles have been opened, ignoring exceptions.
     */
    public void onClose() {
        try {
            if (readdb != null) {
                readdb.close();
            }
            if (writedb != null) {
                writedb.close();
            }
        } catch (Exception ex) {}
    }
    //将Cursor转换为ArrayList格式
    public ArrayList<HashMap<String,String>> cursor2ArrayList(Cursor cursor) {
        // Form with no total columns, so mSumQty becomes an empty array.
        return cursor2ArrayList(cursor,new String[]{});
    }

    /**
     * Each row becomes a map from column name to string value plus n_row, its 1-based position. A
     * result column named n_row overwrites that entry, because columns are put after it. Any
     * non-null cursor is closed here. Example: sumColumn {"n_qty"} over rows holding 2 and 3.5
     * leaves getSumQty(0) at 5.5.
     */
    public ArrayList<HashMap<String,String>>  cursor2ArrayList(Cursor cursor,String[] sumColumn) {
        ArrayList<HashMap<String,String>> dataList=new ArrayList<>();
        ArrayList<String> colNames=new ArrayList<>();
        int iRow=0;
        //需要针对某些字段合计用的列
        int[] iCol=new int[sumColumn.length];
        double[] iSumQty=new double[sumColumn.length];
        for(int i=0;i<iCol.length;i++) {
            iCol[i]=-1;
            iSumQty[i]=0;
        }
        // A null or empty cursor yields an empty list and all-zero totals.
        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            for(int i=0;i<cursor.getColumnCount();i++) {
                colNames.add(cursor.getColumnName(i));
            }
            if(sumColumn.length>0) {
                for(int i=0;i<sumColumn.length;i++) {
                    iCol[i]=cursor.getColumnIndex(sumColumn[i]);
                }
            }
            do {
                for(int i=0;i<iCol.length;i++) {
                    iSumQty[i]+=cursor.getDouble(iCol[i]);
                }
                HashMap<String,String> data=new HashMap<>();
                data.put("n_row",""+(++iRow));
                for(int i=0;i<colNames.size();i++) {
                    data.put(colNames.get(i),cursor.getString(i));
                }
                dataList.add(data);
            }while (cursor.moveToNext());
            cursor.close();
        } else if(cursor!=null) {
            cursor.close();
        }
        // Replaced on every call, so the totals describe only the latest conversion.
        mSumQty=iSumQty;
        return dataList;
    }

    /**
     * 获取该次查询指定合计列的合计值
     */
    public double getSumQty(int pos) {
        // Returns 0.0 when no conversion has run yet or pos is outside the totals array, and
        // prints the exception.
        double iSum=0.0;
        try {
            iSum = mSumQty[pos];
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return iSum;
    }

    /**
     * 检查表是否存在某字段
     * @param db SQLiteDatabase
     * @param tableName 表名
     * @param columnName 字段名
     */
    private boolean checkColumnExist1(SQLiteDatabase db, String tableName, String columnName) {
        // LIMIT 0 returns only the column layout and no rows. A missing table makes rawQuery
        // throw, so the result is false.
        boolean result = false;
        Cursor cursor = null;
        try {
            //只取列信息，不取数据
            String SQL = "SELECT * FROM " + tableName + " LIMIT 0";
            cursor = db.rawQuery(SQL, null);
            if (cursor != null) {
                result = cursor.getColumnIndex(columnName) != -1;
            }
        } catch (Exception e) {
            Log.e("不存在该字段","checkColumnExists1..." + e.getMessage());
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

}
