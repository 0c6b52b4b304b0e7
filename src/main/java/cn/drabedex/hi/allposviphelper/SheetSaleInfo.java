/*
 * Keeps the lines of one sales sheet from the pos_salelist table in memory as string maps, each
 * carrying a change flag under the allposXXFlag key. add() flags new lines, setItem marks
 * unchanged lines modified, remove() flags deletions, and save() replaces or deletes them in the
 * table. Alongside, it keeps quantity and amount totals, refreshed by refreshSum after retrieve,
 * finished and save, plus a 1-based display number under the "row" key. maxRow, the highest
 * n_index, lets added lines take the next number. searchData builds a separate per-sheet summary
 * list for reports, and paySheet marks the stored sheet paid.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SheetSaleInfo {

    /**
     * Summary records built by searchData, cleared at the start of each search.
     */
    ArrayList<HashMap<String, String>> reportData=new ArrayList<HashMap<String, String>>();

    public ArrayList<HashMap<String, String>> getReportData(){
        return reportData;
    }

    /**
     * Lists one record per sheet number, sell way and paid state for device devId, newest first by
     * latest creation time. sellWay goes through like, so "%" matches every way and "A" matches
     * only A. Each record holds a 1-based number, the sheet number, the raw sell way, its shown
     * form, the summed amount formatted by toAmount and the date; the paid state only splits the
     * groups and is not copied. On an error, the records read so far stay and errorText gets the
     * message.
     */
    public void searchData(String devId, String sellWay) {
        String sql="";
        reportData.clear();
        errorText="";
        sql="select distinct c_sheetno,sell_way,n_payed,sum(n_amount),max(d_create) d_create from "+tableName+" where n_jh=? and sell_way like ? group by c_sheetno,sell_way,n_payed order by d_create desc";
        try {
            Cursor cursor= mDb.query(sql,new String[]{devId,sellWay});

            if (null!=cursor){
                if (cursor.getCount()>0){
                    cursor.moveToFirst();
                    int rowNo=0;
                    do{
                        HashMap<String,String> record=new HashMap<String,String>();
                        record.put(colFixRowId,""+(++rowNo));
                        record.put("sheetNo",cursor.getString(0));
                        record.put("sheetTypeId",cursor.getString(1));
                        String st=cursor.getString(1);
                        // A shows as 销, B as 退 and any other way as *; a null sell_way throws here
                        // and ends the search through the catch.
                        if(st.equals("A")){
                            st="销";
                        }else if(st.equals("B")){
                            st="退";
                        }else{
                            st="*";
                        }
                        record.put("sheetType",st);
                        record.put("sheetAmount",mApp.toAmount(cursor.getDouble(3)));
                        record.put("sheetDate",cursor.getString(4));
                        reportData.add(record);
                    }while(cursor.moveToNext());
                }
                cursor.close();
            }else{
                errorText=mDb.getErrorText();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errorText=ex.getMessage();
        }

    }

    /**
     * Key of the 1-based display number, set by retrieve and renumbered by save; add() does not
     * set it.
     */
    public static String colFixRowId = "row";

    String[] colNames;
	String errorText;
    HashMap<String, String> currentDetail=null;
    ArrayList<HashMap<String, String>> details;
    int currentRow=-1;
	String tableName="pos_salelist";
	String chgFlag="allposXXFlag";
    String colSheetNo="c_sheetno";
    String colRowId="n_index";
	String sqlSelect="select * from pos_salelist where "+colSheetNo+"=?";
    /**
     * Sell way written into the sell_way of each line added from now on; setSheetWay changes it,
     * and lines already added keep theirs.
     */
    String sheetType="A";

	String sheetNo;
	DbService mDb;
	AllposSalesHelperApp mApp;
    /**
     * Highest n_index seen, raised by retrieve and increased by one on every add(); add with
     * values uses it as the new n_index. Loaded n_index values 1, 2 and 5 give 5, so the next line
     * gets 6.
     */
    int maxRow=0;
    /**
     * Totals of n_qty and n_amount over all lines, only as current as the last refreshSum.
     */
    double sumQty=0;
    double sumAmount=0;
	/**
	 * A null or empty number makes newSheet fetch a fresh one.
	 */
	public SheetSaleInfo(AllposSalesHelperApp app, DbService db, String type, String no) {
        mApp=app;
		mDb=db;

		details=new ArrayList<HashMap<String,String>>();

        if (no==null || no.length()<1){
            newSheet();
        }else{
            sheetNo=no;
        }
	}
	
	public SheetSaleInfo(AllposSalesHelperApp app, DbService db, String type) {
		this(app,db,type,AllposContents.SHEETTYPE.SALE.getNewSheetNo(app));
	}

    public void newSheet(){
        sheetNo=AllposContents.SHEETTYPE.SALE.getNewSheetNo(mApp);
    }

    public void setSheetWay(String wayId){
        sheetType=wayId;
    }

	public String getSheetNo(){
		return sheetNo;
	}
	
	public boolean save(){
		return save(mDb);
	}
	/**
	 * Lines flagged unchanged are skipped, lines flagged for deletion are deleted by n_index, and
	 * the rest go through ReplaceInto and become unchanged. The first failure stops the loop with
	 * its message in errorText, and deleted lines leave the list only when every step succeeded.
	 */
	public boolean save(DbService db){
		boolean bRet=true;
		errorText="";
		if (null!=db) {
			for (int i = 0; i < details.size(); i++) {
				HashMap<String, String> rec = details.get(i);
                int rindex=mApp.toInteger(rec.get(colRowId));
				if (rec.get(chgFlag).equals(AllposContents.ROWFLAGS.NOCHG.getRowFlags())) 
					continue;
				if (rec.get(chgFlag).equals(AllposContents.ROWFLAGS.DEL.getRowFlags())) {
					bRet = delRow(db,rindex);
					if (!bRet)
						break;
                    else{
                        continue;
                    }
                }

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
				// Walks backward so each removal does not shift the indexes still to be visited.
				for (int i = details.size(); i > 0; i--) {
					HashMap<String, String> rec = details.get(i - 1);
					if (rec.get(chgFlag).equals(AllposContents.ROWFLAGS.DEL.getRowFlags())) {
						details.remove(rec);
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

        // Runs even after a failure or a null db, numbering every line still in the list from 1;
        // after deleting the second of three lines, the others become 1 and 2. The totals are then
        // recomputed.
        for (int i = 0; i < details.size(); i++) {
            HashMap<String, String> rec = details.get(i);
            rec.put(colFixRowId, ""+(i+1));
            details.set(i,rec);
        }
        refreshSum();
		return bRet;
	}
		
	public int rowCount(){
		if (null==details) return 0;
		return details.size();
	}
	
	public boolean delSheet(){
		return delSheet(mDb);
	}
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
	 * Sets n_payed to 1 on every stored line of this sheet through mDb and leaves the in-memory
	 * lines unchanged. Returns false, with errorText set, on failure.
	 */
	public boolean paySheet(){
		boolean bRet=false;
		try {			
			bRet=mDb.execSQL("update "+tableName+" set n_payed=1 where "+colSheetNo+"=?", new String[]{sheetNo});
			if(bRet){
			}else{
				errorText=mDb.getErrorText();
			}
		} catch (Exception e) {
			errorText=e.getMessage();
		}
		return bRet;
	}
	
	/**
	 * rowIndex is joined into the SQL as a number and matched against n_index, while the sheet
	 * number is bound as a parameter.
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
	 * Takes a 0-based list index. The line only gets its delete flag and still counts in the
	 * totals until a successful save drops it.
	 */
	public void remove(int index){
		HashMap<String, String> rec = details.get(index);
		rec.put(chgFlag, AllposContents.ROWFLAGS.DEL.getRowFlags());
		details.set(index, rec);
	}

	
	/**
	 * Also recomputes the totals, so edits made through setItem show in getSumQty and getSumAmount
	 * only after this call.
	 */
	public void finished(){
		if (null!=currentDetail){
			if (currentRow>0) details.set(currentRow-1,currentDetail);
		}
		currentDetail=null;
		currentRow=-1;

        refreshSum();
	}

	/**
	 * Appends a line prefilled with tenant, shop, sheet, sell way and user values, opens it and
	 * returns its 1-based position. maxRow grows by one even though no n_index is set here.
	 */
	public int add(){
		currentDetail=new HashMap<String, String>();
		currentDetail.put(chgFlag, AllposContents.ROWFLAGS.NEW.getRowFlags());
		currentDetail.put(colSheetNo,sheetNo);
        currentDetail.put("c_tenantid",mApp.getTenantId());
        currentDetail.put("c_tenantname",mApp.getTenantName());
        currentDetail.put("c_shopid",mApp.getCurShopId());
        currentDetail.put("c_shopname",mApp.getCurShopName());
        currentDetail.put("c_sheetno",sheetNo);
        currentDetail.put("sell_way",sheetType);
        currentDetail.put("c_create",mApp.getUserId_2());
        currentDetail.put("c_creator",mApp.getUserName());
		if (details.add(currentDetail)){
            currentRow=details.size();
        }else{
            currentRow=-1;
        }
        maxRow=maxRow+1;
		return currentRow;
	}

    /**
     * The line's n_index is maxRow rather than its list position, so numbers continue after the
     * highest one loaded. Quantity, prices and amount are formatted by toAmount, and dSaleScore
     * goes into n_sourceprice. Returns -1 when add() opens no row.
     */
    public int add(String itemNo,String itemName,String barcode,String itemSpec,double dQty,double dSaleScore,double dPrice,double dAmount) {
        int ret=add();
        if (ret<1){
            ret=-1;
        }else{
            setItem("n_index",""+maxRow);
            setItem("c_itemno",itemNo);
            setItem("c_itemname",itemName);
            setItem("c_inputcode",barcode);
            setItem("c_subcode",itemSpec);
            setItem("n_qty",mApp.toAmount(dQty));
            setItem("n_sourceprice",mApp.toAmount(dSaleScore));
            setItem("n_saleprice",mApp.toAmount(dPrice));
            setItem("n_amount",mApp.toAmount(dAmount));


        }
        return ret;
    }

	public void setItem(String item,String value){
		// iRow is used only when no line is open; after finished() or clear(), currentRow is -1,
		// so that lookup at index -2 throws.
		int iRow=currentRow-1;
		if (null==currentDetail){
            // When no row is open from add(), the row chosen by currentRow is edited. Editing by
            // row number opens that row first.
            currentDetail=details.get(iRow);
        }

		if (null!=currentDetail){
            currentDetail.put(item, value);
            // A new line keeps its new flag; only an unchanged one becomes modified.
            if (currentDetail.get(chgFlag).equals(AllposContents.ROWFLAGS.NOCHG.getRowFlags()))
                currentDetail.put(chgFlag, AllposContents.ROWFLAGS.MOD.getRowFlags());
        }
	}

	/**
	 * Opens the 1-based row and writes to it; it stays open for later two-argument calls.
	 */
	public void setItem(int row,String item,String value){
        currentRow=row;
        currentDetail=details.get(row-1);
        setItem(item,value);
    }
	/**
	 * Converts the number with the application's toString, not with toAmount as add does.
	 */
	public void setItem(int row,String item,double value){
        setItem(row,item,mApp.toString(value));
	}
	public void setItem(int row,String item,int value){
        setItem(row,item,mApp.toString(value));
	}
	
    /**
     * Returns an empty string for a row outside 1..rowCount or for a missing key; the missing-key
     * case throws inside the try and is only printed.
     */
    public String getItemString(int row,String item){
        String ret="";
        int iRow=row-1;
        if (row<1 || row>details.size())
            return ret;

        HashMap<String, String> rec = details.get(iRow);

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
	 * Converts through toInteger and returns the result widened to double.
	 */
	public double getItemInteger(int row,String item){
		return mApp.toInteger(getItemString(row, item));
	}
	
	public int retrieve(){
		return retrieve(mDb,"");
	}

    /**
     * sql is appended after the sheet-number condition, e.g. " order by n_index".
     */
    public int retrieve(String sql){
        return retrieve(mDb,sql);
    }

	/**
	 * Returns the line count, or -1 on a null db, a null cursor or an exception. A null db returns
	 * before anything is touched. In every other case the list and maxRow are reset first, and the
	 * totals are recomputed over whatever was read.
	 */
	public int retrieve(DbService db,String others){
		int iRow=-1;
		if (null==db){
			errorText="未指定有效的数据库!";
			return iRow;
		}else{
            details = new ArrayList<HashMap<String, String>>();
            maxRow=0;
            try {
				Cursor cursor=db.query(sqlSelect+others, new String[]{sheetNo});
				if (null!=cursor){
					colNames=new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						colNames[i]=cursor.getColumnName(i);
					}
					cursor.moveToFirst();
					iRow=cursor.getCount();
					
					for (int i = 0; i < iRow; i++) {		
						if (iRow>0){
							HashMap<String, String> rec=new HashMap<String, String>();
							rec.put(colSheetNo, sheetNo);
							rec.put(chgFlag, AllposContents.ROWFLAGS.NOCHG.getRowFlags());
                            rec.put(colFixRowId,""+(i+1));
                            for (int j = 0; j < colNames.length; j++) {
                                // Columns whose names contain qty, amount or price are read as
                                // numbers and stored in toAmount form, the same form add() uses
                                // for them.
                                if(colNames[j].contains("qty")||colNames[j].contains("amount")||colNames[j].contains("price")){
                                    rec.put(colNames[j], mApp.toAmount(cursor.getDouble(j)));
                                }else{
                                    rec.put(colNames[j], cursor.getString(j));
                                }
                            }
                            // Keeps maxRow at the largest n_index loaded, so add continues after
                            // it.
                            if(mApp.toInteger(rec.get("n_index"))>maxRow){
                                maxRow=mApp.toInteger(rec.get("n_index"));
                            }
							details.add(rec);
							cursor.moveToNext();
						}
					}
					cursor.close();
				}

			} catch (Exception e) {
			    iRow=-1;
    			e.printStackTrace();
    		}
        }
        refreshSum();
		return iRow;
	}

    /**
     * Sums n_amount and n_qty over every line whatever its flag; amounts "10.00" and "5.50" give
     * 15.5.
     */
    public void refreshSum(){
        sumAmount=0;
        sumQty=0;
        if (details.size()>0) {
            for (int i = 0; i < details.size(); i++) {
                HashMap<String, String> rec = details.get(i);
                sumAmount += mApp.toDouble(rec.get("n_amount"));
                sumQty += mApp.toDouble(rec.get("n_qty"));
            }
        }
    }

	/**
	 * Empties the same list object, so a list held from getDetails is emptied too. maxRow returns
	 * to 0, so the next add gives n_index 1.
	 */
	public void clear(){
		details.clear();
		currentDetail=null;
        maxRow=0;
        sumAmount=0;
        sumQty=0;
        currentRow=-1;
    }

	public HashMap<String, String> getDetail(int row){		
		if (row<1 || row>details.size()) return null;
		return details.get(row-1);	
	}

    /**
     * Returns the live list: edits made through it are saved, but the totals change only when
     * refreshSum runs.
     */
    public ArrayList<HashMap<String, String>> getDetails(){
		return details;	
	}

	public String getErrorText(){
		return errorText;	
	}

	public double getSumQty(){
        return sumQty;
	}

	public double getSumAmount(){
		return sumAmount;	
	}
}
