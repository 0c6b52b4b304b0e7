/*
 * Keeps the payment rows of one sheet from the acc_paylist table in memory as string maps and
 * writes back only what changed. Each row map carries a change flag under the allposXXFlag key.
 * add() creates rows flagged new, setItem turns unchanged rows into modified ones, remove() flags
 * rows for deletion, and retrieve loads rows flagged unchanged. save() replaces new and modified
 * rows in the table and deletes flagged rows by their n_index; on success it resets the flags and
 * drops the deleted rows. Row numbers in the public methods are 1-based, except remove(), which
 * takes a 0-based list index.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SheetPayInfo {

    /**
     * Column names of the last result read by retrieve or retrieveWithNoSheetNo.
     */
    String[] colNames;
	String errorText;
    /**
     * The open row for the two-argument setItem; currentRow below holds its 1-based position, and
     * -1 means no row is open.
     */
    HashMap<String, String> currentDetail=null;
    ArrayList<HashMap<String, String>> details;
    int currentRow=-1;
	String tableName="acc_paylist";
	/**
	 * Key in every row map that holds its change state; save skips it when building column values,
	 * so it never reaches the table.
	 */
	String chgFlag="allposXXFlag";
    String colSheetNo="c_sheetno";
    String colRowId="n_index";
	/**
	 * Rows of this sheet only; retrieve appends extra SQL text after the bound sheet number.
	 */
	String sqlSelect="select * from acc_paylist where "+colSheetNo+"=?";
    /**
     * Unfiltered query used by retrieveWithNoSheetNo, which appends its own where or order clause.
     */
    String sqlSelect2="select * from acc_paylist ";

	String sheetNo;
	DbService mDb;
	AllposSalesHelperApp mApp;
	public SheetPayInfo(AllposSalesHelperApp app, DbService db, String type, String no) {
		sheetNo=no;
		mApp=app;
		mDb=db;
		
		details=new ArrayList<HashMap<String,String>>();
	}
	
	/**
	 * Starts a new sheet with a number taken from the sale sheet type's number generator.
	 */
	public SheetPayInfo(AllposSalesHelperApp app, DbService db, String type) {
		this(app,db,type,AllposContents.SHEETTYPE.SALE.getNewSheetNo(app));
	}

	public String getSheetNo(){
		return sheetNo;
	}
	
	public boolean save(){
		return save(mDb);
	}
	/**
	 * Returns true when every changed row was written or deleted, and also when the list is empty.
	 * The first failure stops the loop: rows before it stay written and flagged unchanged, while
	 * later rows keep their flags for the next try.
	 */
	public boolean save(DbService db){
		boolean bRet=true;
		errorText="";
		if (null!=db) {
			for (int i = 0; i < details.size(); i++) {
				HashMap<String, String> rec = details.get(i);
				// Every row must carry the flag key, which add and the retrieve methods always
				// set; a row without it throws here.
				if (rec.get(chgFlag).equals(AllposContents.ROWFLAGS.NOCHG.getRowFlags())) 
					continue;
				if (rec.get(chgFlag).equals(AllposContents.ROWFLAGS.DEL.getRowFlags())) {
					// Deletion uses the stored n_index, not the 0-based list position.
					bRet = delRow(db,mApp.toInteger(rec.get(colRowId)));
					if (!bRet)
						break;
					else 
						continue;
				}

				// New and modified rows alike go through ReplaceInto, so one call both inserts and
				// overwrites.
				ContentValues values = new ContentValues();
				for (Map.Entry<String, String> kv : rec.entrySet()) {
					if (!kv.getKey().equals(chgFlag)) {
						values.put(kv.getKey(), kv.getValue());
					}
				}
				bRet = db.ReplaceInto(tableName, values);
				if (bRet) {
					rec.put(chgFlag, AllposContents.ROWFLAGS.NOCHG.getRowFlags());
					details.set(i, rec);
				} else {
					errorText = db.getErrorText();
					break;
				}
			}
		
			if (bRet) {
				// Runs only when every step succeeded, so after a failure the rows flagged for
				// deletion stay in the list. It walks backward so that each removal does not shift
				// the indexes still to be visited.
				for (int i = details.size(); i > 0; i--) {
					HashMap<String, String> rec = details.get(i - 1);
					if (rec.get(chgFlag).equals(AllposContents.ROWFLAGS.DEL.getRowFlags())) {
						details.remove(i - 1);
					}
				}
				mApp.debugError("保存数据成功!");
			} else {
				mApp.debugError("保存数据失败:" + getErrorText());
			}
		} else {
			bRet = false;
			errorText = "本地数据库信息无效!";
		}
		
		return bRet;
	}
		
	public int rowCount(){
		if (details==null) return 0;
		return details.size();
	}
	
	public boolean delSheet(){
		return delSheet(mDb);
	}
	/**
	 * Deletes every stored row of this sheet and leaves the in-memory list as it is. Any
	 * exception, including one from a null db, returns false with its message in errorText.
	 */
	public boolean delSheet(DbService db){
		boolean bRet=false;
		try {			
			bRet=db.execSQL("delete from "+tableName+" where "+colSheetNo+"=?", new String[]{sheetNo});
			if(bRet){
			}else{
				errorText=db.getErrorText();
			}
		} catch (Exception e) {
			errorText=e.getMessage();
		}
		return bRet;
	}
	
	/**
	 * rowIndex is matched against the n_index column and joined into the SQL as a number, while
	 * the sheet number is bound as a parameter.
	 */
	public boolean delRow(DbService db, int rowIndex){
		boolean bRet=false;
		try {			
			bRet=db.execSQL("delete from "+tableName+" where "+colSheetNo+"=? and "+colRowId+"="+rowIndex, new String[]{sheetNo});
			if(bRet){
			}else{
				errorText=db.getErrorText();
			}
		} catch (Exception e) {
			errorText=e.getMessage();
		}
		return bRet;
	}
	
	/**
	 * index is 0-based, unlike the row numbers of the other methods. The row only gets its delete
	 * flag here and leaves the list after the next successful save.
	 */
	public void remove(int index){
		HashMap<String, String> rec = details.get(index);
		rec.put(chgFlag, AllposContents.ROWFLAGS.DEL.getRowFlags());
		details.set(index, rec);
	}

	
	/**
	 * Stores the open row back at its position and closes it, so later two-argument setItem calls
	 * do nothing until another row is opened.
	 */
	public void finished(){
		if (currentDetail!=null){
			if (currentRow>0) details.set(currentRow-1,currentDetail);
		}
		currentDetail=null;
		currentRow=-1;
	}
	
	public void getList(){
	}
	
	/**
	 * Appends a row prefilled with the sheet, tenant, shop and user values, makes it the open row
	 * and returns its 1-based position, e.g. 3 when two rows already exist.
	 */
	public int add(){
		currentDetail=new HashMap<String, String>();
		currentDetail.put(chgFlag, AllposContents.ROWFLAGS.NEW.getRowFlags());
		currentDetail.put(colSheetNo,sheetNo);
		currentDetail.put("c_tenantid",mApp.getTenantId());
		currentDetail.put("c_tenantname",mApp.getTenantName());
		currentDetail.put("c_shopid",mApp.getCurShopId());
		currentDetail.put("c_shopname",mApp.getCurShopName());
		currentDetail.put("c_create",mApp.getUserId_2());
		currentDetail.put("c_creator",mApp.getUserName());
		if (details.add(currentDetail)) {
            currentRow = details.size();
        }else{
            currentRow=-1;
        }

		return currentRow;
	}

    /**
     * n_index is the row's list position at the time it is added: with four rows loaded, the new
     * row gets 5. Amounts become strings through the application's toString. Returns -1 when add()
     * opens no row.
     */
    public int add(double dAmount,String cPayType,String cPayName,String cPayNo,double dPayAmount,String dPayTime,String cFlowNo,String cRemark){
        int ret=add();
        if (ret<1){
            ret=-1;
        }else{
            setItem("n_index",""+ret);
            setItem("n_amount",mApp.toString(dAmount));
            setItem("c_paytype",cPayType);
            setItem("c_payname",cPayName);
            setItem("c_payid",cPayNo);
            setItem("n_paymoney",mApp.toString(dPayAmount));
            setItem("c_flowno",cFlowNo);
            setItem("d_paytime",dPayTime);
            setItem("c_remark",cRemark);
        }
        return ret;
    }

    /**
     * Turns every row in place into a new row of sheet cSheetNo, with the amount negated (25.5
     * becomes -25.5) and the remark, pay time and creation time replaced. Each row is flagged new
     * so the next save writes it. Returns the row count, or -1 when there are no rows, and leaves
     * the last row open.
     */
    public  int undoSheet(String cSheetNo, String cRemark) {
        mApp.getSysDate("yyyy-MM-dd HH:mm:ss");
        int ret=-1;
        if (details.size()<1){
            ret=-1;
        } else {
            for (int i = 0; i < details.size(); i++) {
                currentDetail = details.get(i);
                currentDetail.put(chgFlag, AllposContents.ROWFLAGS.NEW.getRowFlags());
                currentDetail.put(colSheetNo, cSheetNo);
                currentRow = i + 1;
                // getItemDouble reads this same row, since currentRow is i + 1 and the lookup
                // subtracts one.
                setItem("n_amount", mApp.toString(-1 * getItemDouble(currentRow,"n_amount")));
                setItem("c_remark",cRemark);
                setItem("d_paytime",mApp.getSysDate("yyyy-MM-dd HH:mm:ss"));
                setItem("d_create", mApp.getSysDate("yyyy-MM-dd HH:mm:ss"));
            }
            ret=details.size();
        }
        return ret;
    }
	
	/**
	 * Writes only to the current row from add(), undoSheet() or a setItem with a row number. When
	 * no row is current this does nothing.
	 */
	public void setItem(String item,String value){
		int index=currentRow-1;
		if (null!=currentDetail){
            currentDetail.put(item, value);
            // Only an unchanged row becomes modified; a new row keeps its new flag, and save
            // writes it either way.
            if (currentDetail.get(chgFlag).equals(AllposContents.ROWFLAGS.NOCHG.getRowFlags()))
                currentDetail.put(chgFlag, AllposContents.ROWFLAGS.MOD.getRowFlags());
        }
		
	}
	/**
	 * Opens the 1-based row before writing, so later two-argument setItem calls also apply to it.
	 * A row outside 1..rowCount makes get throw.
	 */
	public void setItem(int row,String item,double value){
		currentRow=row;
		currentDetail=details.get(row-1);
		setItem(item,mApp.toString(value));
	}
	/**
	 * Same as the double overload, converting the int with the application's toString.
	 */
	public void setItem(int row,String item,int value){
		currentRow=row;
		currentDetail=details.get(row-1);
		setItem(item,mApp.toString(value));		
	}
	
    /**
     * Returns an empty string for a row outside 1..rowCount, and also for a missing key, because
     * calling toString on the null value throws inside the try and is only printed.
     */
    public String getItemString(int row,String item){
        String ret="";
        int index=row-1;
        if (row<1 || row>details.size())
            return ret;

        HashMap<String, String> rec = details.get(index);

        try {
            ret=rec.get(item).toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return ret;
    }

	public double getItemDouble(int row,String item){
		return mApp.toDouble(getItemString(row, item));
	}
	/**
	 * Converts through toInteger, then widens the result to double.
	 */
	public double getItemInteger(int row,String item){
		return mApp.toInteger(getItemString(row, item));
	}
	
	public int retrieve(){
		return retrieve(mDb,"");
	}

    /**
     * sql is appended after the sheet-number condition, so it must be a fragment such as " order
     * by n_index", not a whole query.
     */
    public int retrieve(String sql){
        return retrieve(mDb,sql);
    }

	/**
	 * Returns the number of rows read, or -1 when db is null, the cursor is null or the query
	 * throws. A null db returns before the list is touched; in any other case the list is replaced
	 * first, so a failed query leaves it empty.
	 */
	public int retrieve(DbService db,String others){
		int ret=-1;
		if (db==null){
			errorText="未指定有效的数据库!";
			return ret;
		}else{
            details=new ArrayList<HashMap<String, String>>();
			try {		
				Cursor cursor=db.query(sqlSelect+others, new String[]{sheetNo});
				if (null!=cursor){
					colNames=new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						colNames[i]=cursor.getColumnName(i);
					}
					cursor.moveToFirst();
					ret=cursor.getCount();
					
					for (int i = 0; i < ret; i++) {		
						if (ret>0){
							HashMap<String, String> rec=new HashMap<String, String>();
							// The preset sheet number is overwritten by the selected c_sheetno
							// column. The unchanged flag makes save skip the row until it is
							// edited.
							rec.put(colSheetNo, sheetNo);
							rec.put(chgFlag, AllposContents.ROWFLAGS.NOCHG.getRowFlags());
							for (int j = 0; j < colNames.length; j++) {											
								rec.put(colNames[j], cursor.getString(j));
							}
							
							details.add(rec);
							cursor.moveToNext();
						}
					}
					cursor.close();
				}

			} catch (Exception e) {
				ret=-1;
                e.printStackTrace();
			}
		}
		
		return ret;
	}


    /**
     * Loads rows of any sheet: others is appended after the bare select and nothing is bound, so
     * the fragment carries its own where clause, e.g. " where n_index=1". Return values and flags
     * follow retrieve.
     */
    public int retrieveWithNoSheetNo(DbService db,String others) {
        int ret = -1;
        if (db == null) {
            errorText = "未指定有效的数据库!";
            return ret;
        } else {
            details = new ArrayList<HashMap<String, String>>();
            try {
                Cursor cursor = db.query(sqlSelect2 + others, new String[]{});
                if (null != cursor) {
                    colNames = new String[cursor.getColumnCount()];
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        colNames[i] = cursor.getColumnName(i);
                    }
                    cursor.moveToFirst();
                    ret = cursor.getCount();

                    for (int i = 0; i < ret; i++) {
                        if (ret > 0) {
                            HashMap<String, String> rec = new HashMap<String, String>();
                            rec.put(colSheetNo, sheetNo);
                            rec.put(chgFlag, AllposContents.ROWFLAGS.NOCHG.getRowFlags());
                            for (int j = 0; j < colNames.length; j++) {
                                rec.put(colNames[j], cursor.getString(j));
                            }

                            details.add(rec);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

            } catch (Exception e) {
                ret = -1;
                e.printStackTrace();
            }
        }

        return ret;
    }

	/**
	 * Assigns a fresh list instead of emptying the old one, so a list obtained earlier from
	 * getDetails keeps its rows.
	 */
	public void clear(){
		details=new ArrayList<HashMap<String,String>>();
		currentDetail=null;
        currentRow=-1;
    }

	public HashMap<String, String> getDetail(int row){		
		if (row<1 || row>details.size()) return null;
		return details.get(row-1);	
	}

    /**
     * Returns the live list, so changes made through it are what save writes.
     */
    public ArrayList<HashMap<String, String>> getDetails(){
		return details;	
	}

    public String getErrorText(){
		return errorText;
	}
}
