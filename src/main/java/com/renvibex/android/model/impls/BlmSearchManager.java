/*
 * Runs ship, company and port searches and keeps a local history of search keys for each object
 * type. Ship and company searches send a network request; the callbacks registered in the
 * constructor parse the JSON reply into this instance's result lists, sort them, and pass the list
 * to the UI handler stored under the reply id. Port search runs synchronously against all ports
 * read from the local database. The history methods read and write the t_searchhistory table
 * through the database handle opened in the constructor, with rows keyed by search type and key.
 */
package com.renvibex.android.model.impls;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renvibex.android.model.consts.AIS_STATUS;
import com.renvibex.android.model.consts.SEARCHOBJ_TYPE;
import com.renvibex.android.model.interfaces.BlmSearchAPI;
import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.model.sqlite.UserDataBaseOpenHelper;
import com.renvibex.android.model.types.BlmDSPort;
import com.renvibex.android.model.types.TCompanyInfo;
import com.renvibex.android.model.types.TCompanyInfoJson;
import com.renvibex.android.model.types.TShipInfo;
import com.renvibex.android.model.types.TShipInfoJson;
import com.renvibex.android.network.Network;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/*
 * 搜索服务类，请求/接收/保存搜索信息
 */

public class BlmSearchManager implements BlmSearchAPI{
	private static BlmSearchManager m_search = null;
	
	//公司,船舶搜索返回信息
	private ArrayList<TShipInfo>	_shipinfo = new ArrayList<TShipInfo>();
	/**
	 * Each result list is cleared and refilled on each search and passed to its handler by
	 * reference, so a screen holding a list sees it change on the next search.
	 */
	private ArrayList<TCompanyInfo>	_companyinfo = new ArrayList<TCompanyInfo>();
	private ArrayList<BlmDSPort>	_portinfo = new ArrayList<BlmDSPort>();
	
	private static Gson gson = new Gson();
	
	// 注册Handler
	private HashMap<Integer, UIHandler> mHandlerMap = new HashMap<Integer, UIHandler>();
			
	/**
	 * Handlers are keyed by reply id: 257 ships, 3078 companies, 1778 ports; each is looked up
	 * without a null check, so it must be registered before its search runs.
	 */
	public void RegisterHandler(int cmd, UIHandler handler) {
		mHandlerMap.put(cmd, handler);
	}

	public BlmSearchManager(Context context){
		Network.GetInstance().RegisterHandler(257,  new CommonInterface() {
			@Override
	        public void process(int mid, String data) {
				// Goes through getInstance rather than the enclosing object, so results land in
				// whichever instance is the singleton.
				BlmSearchManager.getInstance()._parseShipSearchResult(mid,data);
            }
        });
		
		Network.GetInstance().RegisterHandler(3078,  new CommonInterface() {
			@Override
	        public void process(int mid, String data) {
				BlmSearchManager.getInstance()._parseCompanySearchResult(mid, data);
            }
        });

		userDBOpenHelper = new UserDataBaseOpenHelper(context);
		// Opened once here; every history method, the writing ones included, uses this handle.
		m_hisdb = userDBOpenHelper.getReadableDatabase();
	}

	public static BlmSearchManager getInstance() {
		if (m_search == null) {
			// Uses the static context field, which nothing assigns, so instance(Context)
			// must be called first to create the singleton with a real context.
			m_search = new BlmSearchManager(context);
		}
		return m_search;

	}
	
	public static BlmSearchManager instance(Context context) {
		if(m_search==null)
			m_search = new BlmSearchManager(context);
		return m_search;
	}
	
	public void reqSearchShip(String strkey)
	{			
		String szText = strkey;
		szText = szText.trim();
		
		if ( szText.length()>0 )
		{
			// Asks for page 1 with up to 200 results; a key of " abc " sends text "abc", while a
			// blank key sends nothing and no handler is ever called.
			String reqbuf = String.format("{text:\"%s\",pagecur:%d,pagemax:%d,filter:%s,details:%s}",
					szText, 1, 200, "false","true");
			Network.GetInstance().SendPacket(257, reqbuf);
		}
	}
	
	public void reqSearchPort(String strkey){
		// Matches by name prefix over every port record held locally; nothing goes to the network,
		// and handler 1778 is called before this method returns.
		_portinfo.clear();
		
		//返回名称前缀匹配的港口信息
	    ArrayList<BlmDSPort> vecPort = BlmDBManager.instance().GetAllPortData ();
		int nlength = 0, i=0;
		String szText = StringUtils.trim(strkey);
		nlength = szText.length();
		
		boolean bEnglish = true;
		// Picks the name column from the first byte of the key in the default charset: for "ab"
		// the byte is 97, so name_en is used, while a negative first byte (a non-ASCII character)
		// selects name_cn.
		byte[] keyBytes = StringUtils.trim(szText).getBytes();	
		if( keyBytes.length > 0 && keyBytes[0] < 0){
			bEnglish = false;
		}
		
    	for ( i=0 ;i<vecPort.size();i++)
    	{
    		BlmDSPort oneport = vecPort.get(i);
    		if (bEnglish)
    		{
    			// Compares the first nlength characters ignoring case, so key sha matches
    			// Shanghai; an empty key gives an empty prefix and matches every port whose name
    			// is not null.
    			String matchtext = StringUtils.substring(oneport.name_en, 0, nlength);
    			if (StringUtils.equalsIgnoreCase(matchtext, szText)) 
    			{
    				_portinfo.add(oneport);
    			}
    		}
    		else
    		{
    			String matchtext = StringUtils.substring(oneport.name_cn, 0, nlength);
    			if (StringUtils.equalsIgnoreCase(matchtext, szText)) 
    			{
    				_portinfo.add(oneport);
    			}
    		}
    	}
    	
		// The handler receives the same list object that getSearchPort returns.
		mHandlerMap.get(1778).process(1778, _portinfo);
    }
	
	public void reqSearchCompany(String strkey)
	{
		String szText = strkey;
		szText = szText.trim();
		
		if ( szText.length()>0 )
		{
			String reqbuf = String.format("{text:\"%s\",pagecur:%d,pagemax:%d,filter:%s,details:true}",
					szText, 1, 200, "false");
			Network.GetInstance().SendPacket(3078, reqbuf);
		}
	}
	
	public ArrayList<TShipInfo> getSearchShip(){
		return _shipinfo;
	}
	
	public ArrayList<BlmDSPort> getSearchPort(){
		return _portinfo;
	}
	
	public ArrayList<TCompanyInfo> getSearchCompany() { 
		return _companyinfo;
	}
	
	static final String INFOSEARCH_HISTORYDB_TABLENAME = "t_searchhistory";
	
	SQLiteDatabase m_hisdb;
	private String m_strhistorydbpath;
	


	
	private UserDataBaseOpenHelper userDBOpenHelper;
	private static Context context;

	
	public boolean loadAllHistory(SEARCHOBJ_TYPE objtype, ArrayList<String> vecHistory)
    {
		boolean bsuccess = false;
		try {
			// Newest searches come first, with ties broken by the higher search count; rows are
			// appended to vecHistory, which is not cleared here.
			String strsql = "select searchkey from t_searchhistory where searchtype = '" 
					+ objtype + "' order by lastsearchdate desc,searchtimes desc";
			Cursor cursor = m_hisdb.rawQuery(strsql, null);
			while (cursor.moveToNext()) {
				vecHistory.add(cursor.getString(0));
			}
			cursor.close();
			bsuccess = true;

		} catch (Exception e) {
			Log.e("blm", e.toString());
		}
		return bsuccess;
    }
    
	public boolean insertOrUpdOneHistory(SEARCHOBJ_TYPE objtype, String strkey)
	{
		boolean bsucc = false;
	 
		try 
		{
			String strsql = "select id,searchtimes from t_searchhistory where searchtype = '" 
					+ objtype + "' and searchkey = ?";
			Cursor cursor = m_hisdb.rawQuery(strsql, new String[] { String.valueOf(strkey) });
	
			// Stored in whole seconds since the epoch.
			long dt = System.currentTimeMillis() / 1000;
			String szSearchDT = String.valueOf(dt);

			// An existing row for this type and key has its count raised by one and its date
			// refreshed, so a key searched twice before goes from 2 to 3; otherwise a new row
			// starts at 1.
			if (cursor.moveToNext()) 
			{
				int searchid = cursor.getInt(0);
				int searchtimes = cursor.getInt(1);
				searchtimes ++;
	
				String strsearchid = String.valueOf(searchid);
				String strsearchtimes = String.valueOf(searchtimes);
		
				String sql = String
						.format("update t_searchhistory set searchtimes = '%s', lastsearchdate = '%s' where id=%s",
								strsearchtimes, szSearchDT, strsearchid);
				m_hisdb.execSQL(sql);
			} 
			else 
			{
				String sql = "insert into t_searchhistory (searchtype,searchkey,searchtimes,lastsearchdate) values('"
						+ objtype
						+ "',?,'1','" + szSearchDT + "');";
				m_hisdb.execSQL(sql, new Object[] { String.valueOf(strkey) });
			}
			cursor.close();
			bsucc = true;
		} 
		catch (Exception e) 
		{
			Log.e("blm", e.toString());
		}

		return bsucc;
	}
	
	public boolean deleteOneHistory(SEARCHOBJ_TYPE objtype, String strkey)
	{
		boolean bsucc = false;
		try
		{
			// Removes the rows with this type and key; a key that is not present still returns
			// true.
			String strsql = "delete from t_searchhistory where searchtype = '" 
				+ objtype + "' and searchkey = ?";
			m_hisdb.execSQL(strsql, new Object[] { String.valueOf(strkey) });
			bsucc = true;
		}
		catch (Exception e)
		{
			Log.e("blm", e.toString());
		}
		return bsucc;
	}
	
	public boolean deleteAllHistory(SEARCHOBJ_TYPE objtype)
	{
		boolean bsucc = false;
		try{
			String strdeletesql = "delete from t_searchhistory where searchtype = '" + objtype + "'";
			m_hisdb.execSQL(strdeletesql);
			bsucc = true;
		}catch(Exception e){
			Log.e("blm", e.toString());
		}
		return bsucc;
	}
	
	/**
	 * On its own this orders AS_UNKNOWN first, then higher state values, then names in descending
	 * order within a state.
	 */
	private class compShipByAisStatus implements Comparator<TShipInfo> {
		@Override
		public int compare(TShipInfo o1, TShipInfo o2) {
			//如果船舶状态没有则置后，按船名排序
			if (o1.state != o2.state && o1.state == AIS_STATUS.AS_UNKNOWN.getValue() ){
				return  -1;
			}
			if (o1.state != o2.state && o2.state == AIS_STATUS.AS_UNKNOWN.getValue() ){
				return  1;
			}
			if(o1.state < o2.state )
			{
				return 1;
			}else if (o1.state == o2.state)
			{
				if ( o1.name.compareTo(o2.name) < 0)
				{
					return 1;
				}
				else
					return o1.name.equals(o2.name) ? 0 : -1;
			} else
				return -1;
		}
	}
	
	private int _parseShipSearchResult(int mid, String data)
	{
		int ncode = 0;
		_shipinfo.clear();
		try{
			TShipInfoJson mTShipInfoJson = gson.fromJson(data, TShipInfoJson.class);
			
			// ncode is always 0 here, so details are always read; a missing details list throws,
			// and the handler then gets an empty list.
			if(ncode <= 0){ // 0 success;	 otherwise fail
				// No eid is checked for ships; the details list is taken as it comes, and null
				// entries are skipped.
				Iterator<TShipInfo> iter = mTShipInfoJson.details.iterator();
				while (iter.hasNext()){
					TShipInfo item = iter.next();
					if(item != null){
						this._shipinfo.add(item);
					}					
				}
			}	
			
			//按AIS状态降序排列船舶
			Collections.sort(_shipinfo, new compShipByAisStatus());
			// Reversing the sorted list gives the final order: known states by ascending value,
			// names ascending within a state, and AS_UNKNOWN ships last; for states 1, 2 and
			// unknown the sort gives unknown, 2, 1 and the reverse gives 1, 2, unknown.
			Collections.reverse(_shipinfo);

		}catch(Exception e){
			Log.e("blm", e.toString());
			_shipinfo.clear();
		}		
		// Called after both success and failure, so a failed parse hands the handler an empty
		// list.
		mHandlerMap.get(mid).process(mid, _shipinfo);
		return 0;
	}
	
	/**
	 * Orders names in descending order, so Beta comes before Alpha, and for equal names orders
	 * iso3 in descending order; the company list is not reversed afterwards.
	 */
	private class compareCompanyByName implements Comparator<TCompanyInfo> {
		@Override
		public int compare(TCompanyInfo a, TCompanyInfo b) {
			// 比较名称，相同时用国家代码次排序
			int ret = -1;
			if (a==null || b == null)
				return -1;
			if (a.name.compareTo(b.name) > 0) {
				ret = -1;
			}
			else if (a.name.compareTo(b.name) == 0) {
				if (a.iso3.compareTo(b.iso3) > 0) {
					ret = -1;
				}
				else {
					ret = a.iso3.equals(b.iso3) ? 0 : 1;
				}
			}
			
			else {
				ret = 1;
			}
			return ret;
		}
	}

	private	int _parseCompanySearchResult(int mid, String data)
	{
		_companyinfo.clear();
		try{
			TCompanyInfoJson mTCompanyInfoJson = gson.fromJson(data, TCompanyInfoJson.class);
			
			// A positive eid copies no details, so the handler gets an empty list; a null details
			// list throws and is caught below.
			if (mTCompanyInfoJson.eid <= 0) {
				this._companyinfo.addAll(mTCompanyInfoJson.details);
			}

			// An empty result is handed on too, so the UI learns that a company search found no
			// match.
			if(_companyinfo.size() > 0){
				Collections.sort(_companyinfo, new compareCompanyByName());
			}

		}catch(Exception e){
			Log.e("blm", e.toString());
			_companyinfo.clear();
		}
		mHandlerMap.get(mid).process(mid, _companyinfo);
		return 0;
	}
}
