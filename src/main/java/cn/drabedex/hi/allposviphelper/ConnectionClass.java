/*
 * Opens SQL Server connections through the jTDS JDBC driver and holds the SQL that prepares a
 * company database for price syncing. CONN builds a connection URL from the given host and
 * database name plus fixed credentials. createTables and updateDbtoVer each take an open
 * Connection and the database name. createTables creates a parameter table holding a db_ver row
 * and a price table. updateDbtoVer installs triggers on price_sup and price_cust that copy every
 * price change into that price table, fills it with existing prices and records dbVer in db_ver.
 * Both report their outcome through the app's debugInfo instead of throwing.
 */
package cn.drabedex.hi.allposviphelper;

import android.annotation.SuppressLint;
import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class ConnectionClass {
    String classs = "net.sourceforge.jtds.jdbc.Driver";
    String un="YOUR_DB_USER";
    String password="YOUR_DB_PASSWORD";

    /**
     * Value that updateDbtoVer writes into the db_ver row of tb_o2o_parm.
     */
    int dbVer=3;

    @SuppressLint("NewApi")
    public Connection CONN(String ip,String db) {
        Connection conn = null;
        // permitAll lifts the StrictMode checks for the calling thread, so the blocking network
        // I/O of getConnection is not rejected when CONN runs on the main thread. The relaxed
        // policy stays in force on that thread after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            // Loading the class registers the jTDS driver with DriverManager, which then selects
            // it by the jdbc:jtds: prefix of the URL.
            Class.forName(classs);
            String ConnURL = "jdbc:jtds:sqlserver://"+ip+";databaseName="+db+";user="+un+";password="+password+";";
            // The logged URL leaves out the user and password.
            Log.d("准备连接服务器","jdbc:jtds:sqlserver://"+ip+";databaseName="+db+";");
            conn = DriverManager.getConnection(ConnURL);
        } catch (SQLException se) {
            Log.e("ERRO", se.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e("ERRO", e.getMessage());
        } catch (Exception e) {
            Log.e("ERRO", e.getMessage());
        }
        // Null when loading the driver or connecting failed; the cause is only logged, so callers
        // must check for null.
        return conn;
    }


    /**
     * Reports success without touching the connection or the database.
     */
    public boolean upGrade(AllposSalesHelperApp app, Connection con, String db) {
        return true;
    }

    private void createTables(AllposSalesHelperApp app, Connection con,String db) {
        Statement iSql=null;
        try {
            iSql=con.createStatement();
            String sql="";
            // The database name is spliced into three-part names, so these statements act on that
            // database whichever one the connection is currently using.
            sql="if (OBJECT_ID('"+db+".dbo.tb_o2o_parm') is null) create table "+db+".dbo.tb_o2o_parm(c_id varchar(50) not null primary key,c_value varchar(255) null)";
            iSql.execute(sql);
            // The seed row is added only when the table is empty, so running this again neither
            // duplicates it nor resets a db_ver value that has already been raised.
            sql="if not exists(select 1 from "+db+".dbo.tb_o2o_parm) insert into "+db+".dbo.tb_o2o_parm(c_id,c_value) values('db_ver','1')";
            iSql.execute(sql);
            //创建商品多价表
            sql ="if (OBJECT_ID('"+db+".dbo.tb_o2o_price') is null) create table "+db+".dbo.tb_o2o_price(c_type char(1) not null,c_id varchar(20) not null,c_itemno varchar(20) not null,c_pricetype char(1) not null,n_topprice numeric(18,4) not null default 0,n_bottomprice numeric(18,4) not null default 0,n_lastprice numeric(18,4) not null default 0,n_maxchange int not null default 0,primary key(c_type,c_id,c_itemno,c_pricetype))";
            iSql.execute(sql);
            // The statement is closed here on success and in the catch block on failure.
            iSql.close();
            app.debugInfo("更新帐套数据库成功!");
        } catch (Exception ex) {
            app.debugInfo("更新帐套数据库失败!"+ex.getMessage());
            ex.printStackTrace();
            try {
                if (iSql != null) iSql.close();
            } catch (Exception e) {
                //忽略关闭异常
            }
        }

    }

    /**
     * Builds a list of T-SQL batches from curVer and runs them in order. For curVer 0 or 1 the
     * list reaches eight entries: use, then for suppliers and then customers a trigger drop, a
     * trigger create and a one-time copy of existing prices, then the version update. The copied
     * rows get n_maxchange 1. The supplier copy checks only type, id and item for an existing row,
     * and the customer copy also checks the price type.
     */
    private void updateDbtoVer(AllposSalesHelperApp app, Connection con,String db,int curVer) {
        // Each entry is run as its own execute call, which keeps every CREATE TRIGGER at the start
        // of its batch.
        ArrayList<String> sql=new ArrayList<>();
        //切换到连接的帐套里面执行语句
        sql.add("use "+db);

        //更新到2(创建并启用商品多价触发器)
        if(curVer<2) {
            //商品供货多价触发器
            sql.add("if (OBJECT_ID('tr_price_sup_iu') is not null) drop trigger tr_price_sup_iu");
            // CREATE TRIGGER must be the first statement in its batch, so the drop and the create
            // are separate entries. Dropping first lets the create succeed on a rerun. @max_change
            // is the table-wide highest n_maxchange plus 1, so a largest value of 7 stamps the
            // written rows with 8. Inserted rows that already have a match are updated, and the
            // ones without a match are inserted.
            sql.add(
                    "CREATE  TRIGGER [dbo].[tr_price_sup_iu] ON [dbo].price_sup\n" +
                    "FOR INSERT,UPDATE\n" +
                    "AS\n" +
                    "   begin\n" +
                    "      declare @max_change int\n" +
                    "      select @max_change=isnull(MAX(n_maxchange),0)+1 from tb_o2o_price\n" +
                            "      update a set a.n_maxchange=@max_change,a.n_topprice=b.top_price,a.n_bottomprice=b.bottom_price,a.n_lastprice=b.last_price from tb_o2o_price a,inserted b where a.c_type='S' and a.c_id=b.sup_id and a.c_itemno=b.item_no and a.c_pricetype='1'\n" +
                            "      insert into tb_o2o_price(c_type,c_id,c_itemno,c_pricetype,n_topprice,n_bottomprice,n_lastprice,n_maxchange)\n" +
                            "      select 'S',sup_id,item_no,'1',top_price,bottom_price,last_price,@max_change from inserted b where not exists(select 1 from tb_o2o_price a where a.c_type='S' and a.c_id=b.sup_id and a.c_itemno=b.item_no and a.c_pricetype='1')\n" +
                            "    end"
            );
            //同步已有供货价格到商品多价表
            sql.add("insert into tb_o2o_price(c_type,c_id,c_itemno,c_pricetype,n_topprice,n_bottomprice,n_lastprice,n_maxchange)\n" +
                    "select 'S',sup_id,item_no,'1',top_price,bottom_price,last_price,1 from price_sup a where not exists(select 1 from tb_o2o_price where c_id=a.sup_id and c_itemno=a.item_no and c_type='S')");
            //商品客户多价触发器
            sql.add("if (OBJECT_ID('tr_price_cust_iu') is not null) drop trigger tr_price_cust_iu");
            // c_pricetype is taken from the source row's price_type. Rows are matched on type, id,
            // item and price type: matches are updated, the rest inserted.
            sql.add("CREATE  TRIGGER [dbo].[tr_price_cust_iu] ON [dbo].price_cust\n" +
                    "FOR INSERT,UPDATE\n" +
                    "AS\n" +
                    "  begin\n" +
                    "      declare @max_change int\n" +
                    "      select @max_change=isnull(MAX(n_maxchange),0)+1 from tb_o2o_price\n" +
                            "      update a set a.n_maxchange=@max_change,a.n_topprice=b.top_price,a.n_bottomprice=b.bottom_price,a.n_lastprice=b.last_price from tb_o2o_price a,inserted b where a.c_type='C' and a.c_id=b.cust_id and a.c_itemno=b.item_no and a.c_pricetype=b.price_type\n" +
                            "      insert into tb_o2o_price(c_type,c_id,c_itemno,c_pricetype,n_topprice,n_bottomprice,n_lastprice,n_maxchange)\n" +
                            "      select 'C',cust_id,item_no,price_type,top_price,bottom_price,last_price,@max_change from inserted b where not exists(select 1 from tb_o2o_price a where a.c_type='C' and a.c_id=b.cust_id and a.c_itemno=b.item_no and a.c_pricetype=b.price_type)\n" +
                            "  end");
            //同步已有客户价格到商品多价表
            sql.add("insert into tb_o2o_price(c_type,c_id,c_itemno,c_pricetype,n_topprice,n_bottomprice,n_lastprice,n_maxchange)\n" +
                    "select 'C',cust_id,item_no,price_type,top_price,bottom_price,last_price,1 from price_cust a where not exists(select 1 from tb_o2o_price where c_id=a.cust_id and c_itemno=a.item_no and c_type='C' and c_pricetype=a.price_type)");
            // Written last, and set to dbVer, which is 3.
            sql.add("update tb_o2o_parm set c_value='"+dbVer+"' where c_id='db_ver'");
        }

        // Only the use statement is added unconditionally, so with curVer 2 or above the list
        // holds just that entry and nothing is executed.
        if(sql.size()>1) {
            Statement iSql = null;
            try {
                iSql = con.createStatement();
                for (int i = 0; i < sql.size(); i++) {
                    // Statements run in list order on one Statement. The first exception stops the
                    // rest and is reported through debugInfo, so earlier statements stay applied.
                    // The version row is updated last, so after a failure it keeps the old value.
                    iSql.execute(sql.get(i));
                }
                app.debugInfo("帐套数据库已成功更新到["+dbVer+"]");
            } catch (Exception ex) {
                app.debugInfo("帐套数据库更新到["+dbVer+"]失败!"+ex.getMessage());
                ex.printStackTrace();
            } finally {
                try {
                    if (iSql != null) iSql.close();
                } catch (Exception ex) {
                    //忽略关闭异常
                }
            }
        }
    }
}
