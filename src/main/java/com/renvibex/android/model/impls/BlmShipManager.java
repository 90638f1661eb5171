/*
 * Requests ship details over Network and keeps the last reply of each kind as cached state. The
 * constructor registers a callback for each of six message ids, and each `req…` method sends on
 * the matching id. A reply is routed through `instance()` to a parse method, which resets the
 * matching cache, reads the JSON leniently, stores what it parsed and then calls the UIHandler
 * registered for that id. A UIHandler must be registered with `RegisterHandler` before its reply
 * arrives, because every parse method looks it up in `mHandlerMap` and calls it without a null
 * check. The getters return the cached objects.
 */
package com.renvibex.android.model.impls;

import com.renvibex.android.model.interfaces.BlmShipAPI;
import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.model.types.TShipBaseInfo;
import com.renvibex.android.model.types.TShipCommuInfo;
import com.renvibex.android.model.types.TShipCompanyInfo;
import com.renvibex.android.model.types.TShipCompanyOneHistory;
import com.renvibex.android.model.types.TShipNameOneHistory;
import com.renvibex.android.model.types.TShipOneCommuInfo;
import com.renvibex.android.model.types.TShipOneCompanyInfo;
import com.renvibex.android.model.types.TShipToPortDistInfo;
import com.renvibex.android.network.Network;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BlmShipManager implements BlmShipAPI {
	/**
	 * Created lazily by the first `instance()` call and shared by all callers after that.
	 */
	private static BlmShipManager m_ship;
	private static Gson gson = new Gson();
	private static JsonParser parser = new JsonParser();
	private String _shipid;
	private String _shipmmis;
	private TShipToPortDistInfo _shiptoportdistinfo = new TShipToPortDistInfo();
	private TShipBaseInfo _shipbaseinfo = new TShipBaseInfo();
	private TShipCommuInfo _shipcommuinfo = new TShipCommuInfo();
	private TShipCompanyInfo _shipcompanyinfo = new TShipCompanyInfo();
	private ArrayList<String> _shippicnameinfo = new ArrayList<String>();
	/**
	 * Maps a message id to the one UIHandler that receives its parsed result; registering the same
	 * id again replaces the earlier handler.
	 */
	private HashMap<Integer, UIHandler> mHandlerMap = new HashMap<Integer, UIHandler>();

	public static BlmShipManager instance() {
		if (m_ship == null) {
			m_ship = new BlmShipManager();
		}
		return m_ship;
	}

	/**
	 * Each callback calls `BlmShipManager.instance()`, not `this`, so replies go to the shared
	 * instance even if this constructor was called directly.
	 */
	public BlmShipManager() {
		Network.GetInstance().RegisterHandler(
				265,
				new CommonInterface() {
					public void process(int mid, String json) {
						BlmShipManager.instance()._parseShipIDInfo(mid, json);
					}
				});
		Network.GetInstance().RegisterHandler(
				267,
				new CommonInterface() {
					public void process(int mid, String json) {
						BlmShipManager.instance()
								._parseShipBaseInfo(mid, json);
					}
				});
		Network.GetInstance().RegisterHandler(
				259,
				new CommonInterface() {
					public void process(int mid, String json) {
						BlmShipManager.instance().
								_parseShipCompanyInfo(mid,	json);
					}
				});
		Network.GetInstance().RegisterHandler(
				271,
				new CommonInterface() {
					public void process(int mid, String json) {
						BlmShipManager.instance().
								_parseShipCommunicationInfo(mid, json);
					}
				});
		Network.GetInstance().RegisterHandler(
				264,
				new CommonInterface() {
					public void process(int mid, String json) {
						BlmShipManager.instance().
								_parseShipToPortDistInfo(mid, json);
					}
				});
		Network.GetInstance().RegisterHandler(
				3587,
				new CommonInterface() {
					public void process(int mid, String json) {
						BlmShipManager.instance().
								_parseShipLogoNamesInfo(mid, json);
					}
				});
	}

	public int _parseShipIDInfo(int mid, String data) {
		_shipid = ""; 
		JsonReader reader = new JsonReader(new StringReader(data));
		reader.setLenient(true);
		JsonElement jsonEl = null;
		try {
			jsonEl = parser.parse(reader);
			_shipid = jsonEl.getAsJsonObject().get("id").getAsString();
		} catch (Exception e) {
		}
		// The handler is called even when "id" did not parse; _shipid then stays empty.
		mHandlerMap.get(mid).process(mid, _shipid);
		return 0;
	}

	/**
	 * The tree parse sits outside the try, so malformed data throws here and the handler is not
	 * called. A failed Gson mapping instead leaves the default `TShipBaseInfo`.
	 */
	public int _parseShipBaseInfo(int mid, String data) {
		_shipbaseinfo.clear();
		JsonReader reader = new JsonReader(new StringReader(data));
		reader.setLenient(true);
		JsonElement jsonEl = parser.parse(reader);
		JsonObject jsonObj = jsonEl.getAsJsonObject();
		TShipBaseInfo mTShipBaseInfo = new TShipBaseInfo();
		try {
			mTShipBaseInfo = gson.fromJson(data, TShipBaseInfo.class);
		} catch (Exception e) {			
		}
		// An `eid` of zero or less counts as success. Otherwise the handler receives the cleared
		// `_shipbaseinfo`, not the parsed object.
		if (mTShipBaseInfo.eid <= 0) {				
			_shipbaseinfo = mTShipBaseInfo;			
			JsonElement hisEl = jsonObj.get("his");
			if ((hisEl != null) && hisEl.isJsonArray()) {
				JsonArray hisArray = hisEl.getAsJsonArray();
				for (int i = 0; i < hisArray.size(); i++) {					
					JsonElement his = hisArray.get(i);
					// An entry is added for every element of `his`, so elements that are not
					// arrays leave an entry with default fields.
					_shipbaseinfo.m_vecShipNameHistory.add(new TShipNameOneHistory());
					if (his.isJsonArray()) {
						JsonArray eleList = his.getAsJsonArray();
						for (int j = 0; j < eleList.size(); j++) {
							// Positions are fixed: `["a","b","c"]` gives `m_seqId` "a",
							// `m_hisname` "b" and `m_since` "c". Elements past index 2 are
							// ignored.
							if (j == 0) {
								_shipbaseinfo.m_vecShipNameHistory.get(i).m_seqId = eleList.get(j).getAsString();
							} else if (j == 2){
								_shipbaseinfo.m_vecShipNameHistory.get(i).m_since = eleList.get(j).getAsString();
							} else if (j == 1){
								_shipbaseinfo.m_vecShipNameHistory.get(i).m_hisname = eleList.get(j).getAsString();
							}
						}
					}
				}
			}					
		}
		mHandlerMap.get(mid).process(mid, _shipbaseinfo);
		return 0;
	}

	/**
	 * All four keys must be present, or `get(...).getAsJsonArray()` throws before any list is
	 * filled. The lists are filled in the order voice, fax, data, telex. A failure partway keeps
	 * the lists already filled, and the handler still gets the partial result.
	 */
	public int _parseShipCommunicationInfo(int mid, String data) {
		_shipcommuinfo.clear();
		try {
			int ncode = 0;			
			JsonReader reader = new JsonReader(new StringReader(data));
			reader.setLenient(true);
			JsonElement jsonEl = parser.parse(reader);
			JsonObject jsonObj = jsonEl.getAsJsonObject();
			// `ncode` is always 0 here, so this branch always runs.
			if (ncode <= 0) {
				JsonArray voice = jsonObj.get("voice").getAsJsonArray();
				JsonArray fax = jsonObj.get("fax").getAsJsonArray();
				JsonArray telex = jsonObj.get("telex").getAsJsonArray();
				JsonArray datas = jsonObj.get("data").getAsJsonArray();
				for (int i = 0; i < voice.size(); i++) {
					JsonArray voiceItem = voice.get(i).getAsJsonArray();
					TShipOneCommuInfo _CommuInfo = new TShipOneCommuInfo();
					// An item `["n","s","u"]` fills `number`, `System_type` and `Use_type` in that
					// order. Shorter items leave the remaining fields at their defaults.
					for (int j = 0; j < voiceItem.size(); j++) {
						if (j == 0) {
							_CommuInfo.number = voiceItem.get(j).getAsString();
						} else if (j == 1) {
							_CommuInfo.System_type = voiceItem.get(j).getAsString();
						} else if (j == 2) {
							_CommuInfo.Use_type = voiceItem.get(j).getAsString();
						}
					}
					_shipcommuinfo.m_vecVoices.add(_CommuInfo);
				}
				for (int i = 0; i < fax.size(); i++) {
					JsonArray faxItem = fax.get(i).getAsJsonArray();
					TShipOneCommuInfo _CommuInfo = new TShipOneCommuInfo();
					for (int j = 0; j < faxItem.size(); j++) {
						if (j == 0) {
							_CommuInfo.number = faxItem.get(j).getAsString();
						} else if (j == 1) {
							_CommuInfo.System_type = faxItem.get(j).getAsString();
						} else if (j == 2) {
							_CommuInfo.Use_type = faxItem.get(j).getAsString();
						}
					}
					_shipcommuinfo.m_vecFaxs.add(_CommuInfo);
				}				
				for (int i = 0; i < datas.size(); i++) {
					JsonArray dataItem = datas.get(i).getAsJsonArray();
					TShipOneCommuInfo _CommuInfo = new TShipOneCommuInfo();
					for (int j = 0; j < dataItem.size(); j++) {
						if (j == 0) {
							_CommuInfo.number = dataItem.get(j).getAsString();
						} else if (j == 1) {
							_CommuInfo.System_type = dataItem.get(j).getAsString();
						} else if (j == 2) {
							_CommuInfo.Use_type = dataItem.get(j).getAsString();
						}
					}
					_shipcommuinfo.m_vecDatas.add(_CommuInfo);
				}	
				for (int i = 0; i < telex.size(); i++) {
					JsonArray telexItem = telex.get(i).getAsJsonArray();
					TShipOneCommuInfo _CommuInfo = new TShipOneCommuInfo();
					for (int j = 0; j < telexItem.size(); j++) {
						if (j == 0) {
							_CommuInfo.number = telexItem.get(j).getAsString();
						} else if (j == 1) {
							_CommuInfo.System_type = telexItem.get(j).getAsString();
						} else if (j == 2) {
							_CommuInfo.Use_type = telexItem.get(j).getAsString();
						}
					}
					_shipcommuinfo.m_vecTelexs.add(_CommuInfo);
				}	
				
			}
		} catch (Exception e) {			
		}
		mHandlerMap.get(mid).process(mid, _shipcommuinfo);
		return 0;
	}

	/**
	 * Expects a top-level array of objects, each with `id`, `name`, `cry`, `addr`, `type` and a
	 * `his` array. A missing key throws inside the loop, so that company and all later ones are
	 * dropped while earlier ones stay in `m_vecCompanyInfo`.
	 */
	public int _parseShipCompanyInfo(int mid, String data) {
		_shipcompanyinfo.clear();
		try {
			int ncode = 0;
			JsonReader reader = new JsonReader(new StringReader(data));
			reader.setLenient(true);
			JsonElement jsonEl = parser.parse(reader);
			JsonArray comp = jsonEl.getAsJsonArray();
			if (ncode <= 0) {
				for (int i = 0; i < comp.size(); i++) {
					TShipOneCompanyInfo _CmpyInfo = new TShipOneCompanyInfo();
					_CmpyInfo.m_id = comp.get(i).getAsJsonObject().get("id")
							.getAsString();
					_CmpyInfo.m_cmpyname = comp.get(i).getAsJsonObject()
							.get("name").getAsString();
					_CmpyInfo.m_cry = comp.get(i).getAsJsonObject().get("cry")
							.getAsString();
					_CmpyInfo.m_addr = comp.get(i).getAsJsonObject()
							.get("addr").getAsString();
					_CmpyInfo.m_type = comp.get(i).getAsJsonObject()
							.get("type").getAsString();
					if (_CmpyInfo.m_vecCompanyHistory.size() > 0)
						_CmpyInfo.m_vecCompanyHistory.clear();
					JsonArray his = comp.get(i).getAsJsonObject().get("his")
							.getAsJsonArray();
					for (int j = 0; j < his.size(); j++) {
						JsonArray hisItem = his.get(j).getAsJsonArray();
						TShipCompanyOneHistory cmpyHistory = new TShipCompanyOneHistory();
						// Each history item is positional: index 0 is the company id, 1 the name
						// and 2 the since value.
						for (int k = 0; k < hisItem.size(); k++) {
							if (k == 0) {
								cmpyHistory.m_cmpyid = hisItem.get(k).getAsString();
							} else if (k == 1) {
								cmpyHistory.m_hisname = hisItem.get(k).getAsString();
							} else if (k == 2) {
								cmpyHistory.m_since = hisItem.get(k).getAsString();
							}
						}
						_CmpyInfo.m_vecCompanyHistory.add(cmpyHistory);
					}
					// A company is added only after its whole history has parsed.
					_shipcompanyinfo.m_vecCompanyInfo.add(_CmpyInfo);
				}				
			}
		} catch (Exception e) {
		}
		mHandlerMap.get(mid).process(mid, _shipcompanyinfo);
		return 0;
	}

	/**
	 * This method has no try block, so a Gson failure propagates and the handler is not called.
	 * The handler always gets the freshly parsed object, but the cache is only replaced when `eid`
	 * is zero or less.
	 */
	public int _parseShipToPortDistInfo(int mid, String data) {
		TShipToPortDistInfo mTShipToPortDistInfo = gson.fromJson(data,
				TShipToPortDistInfo.class);
		if (mTShipToPortDistInfo.eid <= 0) {		
		_shiptoportdistinfo = mTShipToPortDistInfo;
		}
		mHandlerMap.get(mid).process(mid, mTShipToPortDistInfo);
		return 0;
	}

	/**
	 * The handler is passed null, so it has to read the names through `getShipPicNamesInfo()`. A
	 * missing `eid`, `ft` or `files` key is caught, and the handler then runs with an empty or
	 * partial list.
	 */
	public int _parseShipLogoNamesInfo(int mid, String data) {
		_shippicnameinfo.clear();
		try {			
			JsonReader reader = new JsonReader(new StringReader(data));
			reader.setLenient(true);
			JsonElement jsonEl = parser.parse(reader);
			JsonObject jsonObj = jsonEl.getAsJsonObject();
			if (jsonObj.get("eid").getAsInt() <= 0) {
				String ftString = jsonObj.get("ft").getAsString();
				// Other file types are ignored without notifying the handler
				if (!ftString.equals("s")) {
					return 0;
				}
				// Each element of `files` must be a string, for example `["p1.jpg"]` adds
				// "p1.jpg".
				JsonArray child = jsonObj.get("files").getAsJsonArray();
				for (int i = 0; i < child.size(); i++)
				{						
					String picName = child.get(i).getAsString();
					_shippicnameinfo.add(picName);					
				}
			}
		} catch (Exception e) {
		}
		mHandlerMap.get(mid).process(mid, null);
		return 0;
	}

	/**
	 * Sends four independent requests, and each reply reaches the handler registered for its own
	 * id. The ship id and distance requests are not included.
	 */
	@Override
	public void reqShipByID(String strid) {
		reqShipBaseInfo(strid);
		reqShipCommunication(strid);
		reqShipPicNamesInfo(strid); 
		reqShipCompanys(strid);
	}
	
	@Override
	public void reqShipIdByMMSI(String mmsi) {
		// For mmsi "123" the payload is `{mmsi:"123"}`, with an unquoted key.
		String reqbuf = String.format("{mmsi:\"%s\"}", mmsi);
		Network.GetInstance().SendPacket(265, reqbuf);
	}

	@Override
	public void reqShipBaseInfo(String strid) {
		String reqbuf = String.format("{id:\"%s\"}", strid);
		Network.GetInstance().SendPacket(267, reqbuf);
	}

	@Override
	public void reqShipCommunication(String strid) {
		String reqbuf = String.format("{id:\"%s\"}", strid);
		Network.GetInstance().SendPacket(271, reqbuf);
	}

	@Override
	public void reqShipCompanys(String strid) {
		String reqbuf = String.format("{id:\"%s\"}", strid);
		Network.GetInstance().SendPacket(259, reqbuf);
	}
	
	@Override
	public void reqShipPicNamesInfo(String strid) {
		// `ft:"s"` matches the only file type `_parseShipLogoNamesInfo` accepts.
		String reqbuf = String.format("{id:\"%s\",ft:\"s\",pt:\"1\"}", strid);
		Network.GetInstance().SendPacket(3587, reqbuf);
	}

	/**
	 * With mmsi "1", startTime 5 and x 1.5, the payload begins `{mmsi:"1",time:"5",x:1.500000`.
	 * The time is sent as a quoted string, while x and y are sent as bare numbers.
	 */
	@Override
	public void reqShipToPortDistnce(String mmsi, long startTime, double x,
			double y, String destportId, String destport) {
		// %f prints six decimals with a point, whatever the device's locale.
		String reqbuf = String.format(Locale.US, "{mmsi:\"%s\",time:\"%d\",x:%f,y:%f,portid:\"%s\",port:\"%s\"}", 
				mmsi, startTime, x, y, destportId,destport);
		Network.GetInstance().SendPacket(264, reqbuf);
	}

	@Override
	public String getShipIdByMMSI() {
		return _shipid;
	}

	/**
	 * Base info and distance caches are swapped for new objects on success. The communication,
	 * company and picture-name caches are the same objects emptied by `clear()` on each reply, so
	 * a reference kept by a caller changes with later replies.
	 */
	@Override
	public TShipBaseInfo getShipBaseInfo() {
		return _shipbaseinfo;
	}

	@Override
	public TShipCommuInfo getShipCommunication() {
		return _shipcommuinfo;
	}

	@Override
	public TShipCompanyInfo getShipCompanys() {
		return _shipcompanyinfo;
	}
	
	@Override
	public ArrayList<String> getShipPicNamesInfo() {
		return _shippicnameinfo;
	}
	
	@Override
	public TShipToPortDistInfo getShipToPortDistnce() {
		return _shiptoportdistinfo;
	}

	/**
	 * Call this before sending the matching request. An unregistered id makes the parse method's
	 * `mHandlerMap.get(mid)` return null.
	 */
	public void RegisterHandler(int cmd, UIHandler handler) {
		mHandlerMap.put(cmd, handler);
	}
}
