/*
 * Reads a local SQLite database of map points, countries and code tables and turns its rows into
 * model objects. A lazily created shared instance opens the database file once, and every query
 * goes through that connection. The port list, route point list, country list and
 * Chinese-to-English port name map are filled on first request and the same objects are returned
 * afterwards. Code-table lookups choose a table and a key/value column pair from the
 * CODETABLE_TYPE and language, then query by key or by value. Single-item lookups query on every
 * call and return null or an empty string when no row matches.
 */
package com.renvibex.android.model.impls;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvibex.android.model.consts.CODETABLE_TYPE;
import com.renvibex.android.model.types.BlmDSCountry;
import com.renvibex.android.model.types.BlmDSKeyVal;
import com.renvibex.android.model.types.BlmDSPort;
import com.sytaro.msa_shpg_android.DBFileManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BlmDBManager {
	/**
	 * Created by instance() on first use; later calls return this same object and its open
	 * database.
	 */
	private static BlmDBManager m_pInstance = null;
	/**
	 * Opened read-write in the constructor and used by every query method.
	 */
	private SQLiteDatabase comdb;

	/**
	 * Caches filled by LoadTPoints: rows with isport 1 go to ports, rows with isport 0 go to route
	 * points.
	 */
	private ArrayList<BlmDSPort> m_vecPorts = new ArrayList<BlmDSPort>();
	private ArrayList<BlmDSPort> m_vecRoutePoints = new ArrayList<BlmDSPort>();
	private ArrayList<BlmDSCountry> m_vecCountries = new ArrayList<BlmDSCountry>();
	/**
	 * Keys are Chinese port names and values are English names, as filled by GetPortNameCnEnmap.
	 */
	private HashMap<String, String> m_portNameMap = new HashMap<String, String>();
	
	public BlmDBManager()
	{
        // The path is BLM_DB_PATH followed by the file name; openDatabase throws if the file
        // cannot be opened, so construction fails in that case.
        comdb = SQLiteDatabase.openDatabase(DBFileManager.BLM_DB_PATH+"blmdb.db", null,   
                SQLiteDatabase.OPEN_READWRITE); 
	}
	
	public static BlmDBManager instance()
	{
		if(m_pInstance == null)
		{
			m_pInstance = new BlmDBManager();
		}
		
		return m_pInstance;
	}
	
	//get all ports
	public ArrayList<BlmDSPort> GetAllPortData()
    {   
        // Loads rows with isport 1 only if the port cache is still empty, then returns the cached
        // list itself.
        LoadTPoints(1);
        return m_vecPorts;
    }   
	
	//get all route points
	public ArrayList<BlmDSPort> GetAllRoutePointData()
    {
        LoadTPoints(0);
        return m_vecRoutePoints;
    }
	
	//根据ID获取一个港口(点)
	public BlmDSPort GetPortItemById(String id){
		// The select order fixes the cursor indexes read below (0 is id, 7 is level); changing the
		// list means changing those indexes.
		String strsql = "select id,name,namecn,iso3,x,y,origid,level from t_point where id=?";
		Cursor cursor = comdb.rawQuery(strsql, new String[]{id});
		BlmDSPort onePort = null;
		// Only the first matching row is read; an unknown id leaves the result null.
		if(cursor.moveToNext()){
			onePort = new BlmDSPort();
			onePort.setId(cursor.getString(0));
			onePort.setName_en(cursor.getString(1));
			onePort.setName_cn(cursor.getString(2));
			onePort.setIso3(cursor.getString(3));
			onePort.setX(cursor.getFloat(4));
			onePort.setY(cursor.getFloat(5));
			onePort.setOrgid(cursor.getString(6));
			onePort.setLevel(cursor.getInt(7));
		}
		return onePort;
	}
	//生成港口名中英文Map
	public HashMap<String, String> GetPortNameCnEnmap(){
		// Built once; if the query finds no rows the map stays empty and the query is repeated on
		// the next call.
		if(m_portNameMap.isEmpty()){
			String strsql = "select name,namecn from t_point where isport='1' and namecn!=''";
			Cursor cursor = comdb.rawQuery(strsql, null);
			while(cursor.moveToNext()){
				String strEngName = cursor.getString(0);
				String strChnName = cursor.getString(1);
				// Keyed by Chinese name, so when two ports share a Chinese name the English name
				// from the later row wins.
				m_portNameMap.put(strChnName, strEngName);
			}
		}
		
		return m_portNameMap;
	}
	
	//get all countries
	public  ArrayList<BlmDSCountry> GetAllCountryData(){
		// Filled only while empty; afterwards the same cached list is returned without querying.
		if(m_vecCountries.isEmpty()){
			String strsql = "select ISO3,ISO2,ISONo,Name,NameCN,FullName,FullNameCN,LangAbbr,ISOCurrencyCode,GMTDeviation,TLDCode,TelCode from t91_country";
			Cursor cursor = comdb.rawQuery(strsql, null);
			while(cursor.moveToNext()){
				BlmDSCountry oneCountry = new BlmDSCountry();
				oneCountry.setIso3(cursor.getString(0));
				oneCountry.setIso2(cursor.getString(1));
				oneCountry.setIsoNo(cursor.getString(2));
				oneCountry.setName_en(cursor.getString(3));
				oneCountry.setName_cn(cursor.getString(4));
				oneCountry.setFullname_en(cursor.getString(5));
				oneCountry.setFullname_cn(cursor.getString(6));
				oneCountry.setLanabbr(cursor.getString(7));
				oneCountry.setCurrencycode(cursor.getString(8));
				oneCountry.setGMTDeviation(cursor.getString(9));
				oneCountry.setTldCode(cursor.getString(10));
				oneCountry.setTelcode(cursor.getString(11));
				m_vecCountries.add(oneCountry);
			}	
		}
		return m_vecCountries;
	}
	
	//获取一个国家实体
	public BlmDSCountry GetCountryItem(String iso3){
		String strsql = "select ISO3,ISO2,ISONo,Name,NameCN,FullName,FullNameCN,LangAbbr,ISOCurrencyCode,GMTDeviation,TLDCode,TelCode from t91_country where ISO3=?";
		// String.valueOf turns a null iso3 into the text "null", which is then bound as the ISO3
		// value.
		Cursor cursor = comdb.rawQuery(strsql, new String[]{String.valueOf(iso3)});
		BlmDSCountry oneCountry = null;
		if(cursor.moveToNext()){
			oneCountry = new BlmDSCountry();
			oneCountry.setIso3(cursor.getString(0));
			oneCountry.setIso2(cursor.getString(1));
			oneCountry.setIsoNo(cursor.getString(2));
			oneCountry.setName_en(cursor.getString(3));
			oneCountry.setName_cn(cursor.getString(4));
			oneCountry.setFullname_en(cursor.getString(5));
			oneCountry.setFullname_cn(cursor.getString(6));
			oneCountry.setLanabbr(cursor.getString(7));
			oneCountry.setCurrencycode(cursor.getString(8));
			oneCountry.setGMTDeviation(cursor.getString(9));
			oneCountry.setTldCode(cursor.getString(10));
			oneCountry.setTelcode(cursor.getString(11));
		}
		return oneCountry;
	}
	//根据国家名 获取iso3 编码
	public String GetCountryISO3ByName(String countryName){
		// Matches the Name column, which the other country queries copy into name_en.
		String strsql = "select ISO3 from t91_country where Name=?";
		Cursor cursor = comdb.rawQuery(strsql, new String[]{countryName});
		String iso3 = null;
		if(cursor.moveToNext()){
			iso3 = cursor.getString(0);
		}
		return iso3;
	}

	//load ports and route points
	private boolean LoadTPoints(int type)
    {
		// Returns early when the requested cache already holds rows, so each cache is loaded at
		// most once unless the query returns nothing.
		if((type==0 && !m_vecRoutePoints.isEmpty()) || (type==1 && !m_vecPorts.isEmpty())){
			return true;
		}
		
		String strsql = "select id,name,namecn,iso3,x,y,origid,level from t_point where isport=?";
		// The type is bound as text, e.g. 1 becomes "1" and is compared with the isport column.
		Cursor cursor = comdb.rawQuery(strsql, new String[]{String.valueOf(type)});
		while(cursor.moveToNext()){
			BlmDSPort onePort = new BlmDSPort();
			onePort.setId(cursor.getString(0));
			onePort.setName_en(cursor.getString(1));
			onePort.setName_cn(cursor.getString(2));
			onePort.setIso3(cursor.getString(3));
			onePort.setX(cursor.getFloat(4));
			onePort.setY(cursor.getFloat(5));
			onePort.setOrgid(cursor.getString(6));
			onePort.setLevel(cursor.getInt(7));
			// Type 0 fills the route point cache; any other type adds to the port cache.
			if(type==0){
				m_vecRoutePoints.add(onePort);
			}else{
				m_vecPorts.add(onePort);
			}
		}
        return true;
	}
	
	//根据一个港口（点）的id获取它的名字
	public  String GetPortNameById(String id){
		BlmDSPort onePort=GetPortItemById(id);
		// Gives the English name of the point, or null when no row has that id.
		return (onePort!=null)?onePort.getName_en():null;
	}
	
	//返回指定类型的键值对数据
	public ArrayList<BlmDSKeyVal> GetAllKeyValueByType(CODETABLE_TYPE type, String language){
		ArrayList<BlmDSKeyVal> vecKeyVal = new ArrayList<BlmDSKeyVal>();
			
		// The column helper returns the key column first and the value column second, so index 0
		// is read as key and index 1 as value.
		String tableName = this._GetTableNameByType(type);
		String ColumnStr = this._GetTableColumnStr(type, language);
		String strsql = "select "+ColumnStr+" from "+tableName;
		Cursor cursor = comdb.rawQuery(strsql, null);
		while(cursor.moveToNext()){
			BlmDSKeyVal onekv = new BlmDSKeyVal();
			onekv.setKeyStr(cursor.getString(0));
			onekv.setValueStr(cursor.getString(1));
			vecKeyVal.add(onekv);
		}
		
		return vecKeyVal;
	}
	
	//根据Key获取与之对应的值
	public String GetValueByKey(CODETABLE_TYPE type, String keystr, String language){
		// Stays empty when no row matches the key.
		String ValStr = "";
		String TableName = this._GetTableNameByType(type);
		String ColumnStr = this._GetTableColumnStr(type, language);
		String whereStr;
		// Each case filters on the same key column that _GetTableColumnStr selects first, e.g.
		// T81_WEATHER gives "select sysid,locid from t81_weatherloc where sysid=?".
		switch(type){
		case T91_SVRTYPE:		//用户类型
		case T91_SHIPSTATUS:	//船舶作业状态
		case T91_SHIPTYPE1:		//船舶分类1
		case T91_SHIPTYPE2:		//船舶分类2
		case T91_SHIPLIFT:		//船舶起重量分类
		case T91_SHIPMATERIAL:	//船舶材质分类
		case T91_CURRENCY:		//币种编码
			whereStr = "id=?";
			break;
		case T81_PLAIN:			//密电码
			whereStr = "plain=?";
			break;
		case T81_MORSE:			//莫斯密码
			whereStr = "morse=?";
			break;
		case T81_ZIP:			//邮政编码/区号
			whereStr = "id=?";
			break;
		case T81_WEATHER:		//气象编码
			whereStr = "sysid=?";
			break;	
		default:
			whereStr = "id=?";
			break;
		}
		String strsql = "select "+ColumnStr+" from "+TableName+" where "+whereStr;
		Cursor cursor = comdb.rawQuery(strsql, new String[]{String.valueOf(keystr)});
		if(cursor.moveToNext()){
			// Index 1 is the value column chosen by language or type.
			ValStr = cursor.getString(1);
		}
		return ValStr;
	}
	
	
	
	//根据Value值获取与之对应的Key
	public String GetKeyByValue(CODETABLE_TYPE type, String valuestr, String language){
		String KeyStr = "";
		String TableName = this._GetTableNameByType(type);
		String ColumnStr = this._GetTableColumnStr(type, language);
		// Starts as name_en so that a T91 type with a language other than "", "us", "cn" or "tw"
		// (e.g. "jp") still filters on the English name, matching the column helper's default.
		String whereStr="name_en=?";
		switch(type){
		case T91_SVRTYPE:		//用户类型
		case T91_SHIPSTATUS:	//船舶作业状态
		case T91_SHIPTYPE1:		//船舶分类1
		case T91_SHIPTYPE2:		//船舶分类2
		case T91_SHIPLIFT:		//船舶起重量分类
		case T91_SHIPMATERIAL:	//船舶材质分类
		case T91_CURRENCY:		//币种编码
			if("".equals(language) || "us".equals(language)){
				whereStr = "name_en=?";
			}else if("cn".equals(language)){
				whereStr = "name_cn=?";
			}else if("tw".equals(language)){
				whereStr = "name_tw=?";
			}
			break;
		case T81_PLAIN:			//密电码
			// These cases filter on the value column selected second by _GetTableColumnStr, e.g.
			// T81_MORSE filters on character.
			whereStr = "chinese=?";
			break;
		case T81_MORSE:			//莫斯密码
			whereStr = "character=?";
			break;
		case T81_ZIP:			//邮政编码/区号
			whereStr = "name=?";
			break;
		case T81_WEATHER:		//气象编码
			whereStr = "locid=?";
			break;	
		default:
			whereStr = "name_en=?";
			break;
		}
		String strsql = "select "+ColumnStr+" from "+TableName+" where "+whereStr;
		Cursor cursor = comdb.rawQuery(strsql, new String[]{String.valueOf(valuestr)});
		if(cursor.moveToNext()){
			// Index 0 is the key column of the first matching row.
			KeyStr = cursor.getString(0);
		}
		return KeyStr;
	}
	
	/**
	 * Returns "key,value" column names; types not listed keep "id,name_en", and T91 types pick the
	 * name column by language, e.g. "cn" gives "id,name_cn".
	 */
	private String _GetTableColumnStr(CODETABLE_TYPE type, String language){
		String ColId = "id";
		String ColName = "name_en";
		switch(type){
		case T91_SVRTYPE:		//用户类型
		case T91_SHIPSTATUS:	//船舶作业状态
		case T91_SHIPTYPE1:		//船舶分类1
		case T91_SHIPTYPE2:		//船舶分类2
		case T91_SHIPLIFT:		//船舶起重量分类
		case T91_SHIPMATERIAL:	//船舶材质分类
		case T91_CURRENCY:		//币种编码
			ColId = "id";
			if("".equals(language) || "us".equals(language)){
				ColName = "name_en";
			}else if("cn".equals(language)){
				ColName = "name_cn";
			}else if("tw".equals(language)){
				ColName = "name_tw";
			}
			break;
		case T81_PLAIN:			//密电码
			ColId = "plain";
			ColName = "chinese";
			break;
		case T81_MORSE:			//莫斯密码
			ColId = "morse";
			ColName = "character";
			break;
		case T81_ZIP:			//邮政编码/区号
			ColId = "id";
			ColName = "name";
			break;
		case T81_WEATHER:		//气象编码
			ColId = "sysid";
			ColName = "locid";
			break;	

		}
		return ColId+","+ColName;
	}
	
	private String _GetTableNameByType(CODETABLE_TYPE type){
		// A type with no case here leaves the table name empty.
		String tablename = "";
		switch(type){
		case T91_SVRTYPE:		//用户类型
			tablename = "t91_service_type";
			break;
		case T91_SHIPSTATUS:	//船舶作业状态
			tablename = "t91_ship_status";
			break;
		case T91_SHIPTYPE1:		//船舶分类1
			tablename = "t91_ship_type1";
			break;
		case T91_SHIPTYPE2:		//船舶分类2
			tablename = "t91_ship_type2";
			break;
		case T91_SHIPLIFT:		//船舶起重量分类
			tablename = "t91_lift_type";
			break;
		case T91_SHIPMATERIAL:	//船舶材质分类
			tablename = "t91_material_type";
			break;
		case T91_CURRENCY:		//币种编码
			tablename = "t91_currency";
			break;
		case T81_PLAIN:			//密电码
			tablename = "t81_plaindata";
			break;
		case T81_MORSE:			//莫斯密码
			tablename = "t81_morsedata";
			break;
		case T81_ZIP:			//邮政编码/区号
			tablename = "t81_zip";
			break;
		case T81_WEATHER:		//气象编码
			tablename = "t81_weatherloc";
			break;	
		}
		
		return tablename;
	}
}
