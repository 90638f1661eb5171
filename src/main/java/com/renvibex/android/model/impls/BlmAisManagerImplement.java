/*
 * Keeps a local cache of vessel AIS reports and sends ship, area, track, distance and price
 * requests through the shared Network object, turning the replies into stored state and UI
 * callbacks. The constructor registers one reply parser per command code. Most parsers fill a
 * field or list and then call the UIHandler registered under a command code through
 * RegisterHandler. Loading a map area takes two steps: a count request for the bounds, then, if
 * the count is small enough, a region request tagged with a sequence number so that replies to
 * older requests are dropped. Lists that callers also read are guarded by boolean flags: a writer
 * spins while a flag is true, sets it around its change, then clears it.
 */
package com.renvibex.android.model.impls;

import android.util.Log;

import com.renvibex.android.model.interfaces.BlmAISManager;
import com.renvibex.android.model.interfaces.Blm_ais_many_realtime_handler;
import com.renvibex.android.model.interfaces.Blm_ais_track_clearer;
import com.renvibex.android.model.interfaces.Blm_ais_track_handler;
import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.model.types.AisMap;
import com.renvibex.android.model.types.AisPrice;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.BlmRegion;
import com.renvibex.android.model.types.RegionMap;
import com.renvibex.android.model.types.Region_packet;
import com.renvibex.android.model.types.ShipAisInfo;
import com.renvibex.android.model.types.ShipToPortDistInfo;
import com.renvibex.android.model.types.TVesselAISStatus;
import com.renvibex.android.model.types.TVesselToPortDist;
import com.renvibex.android.model.utils.BlmMapCenter;
import com.renvibex.android.model.utils.BlmObjectType;
import com.renvibex.android.model.utils.IntVector;
import com.renvibex.android.model.utils.Tokens;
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
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Used through instance(); the network callbacks reach the object that instance() returns.
 */
public class BlmAisManagerImplement implements BlmAISManager {
	/* for singleton */
	private static BlmAisManagerImplement m_pInstance = null;
	/* json parser */
	private static JsonParser parser = new JsonParser();

	/* gson parser */
	private static Gson gson = new Gson();

	/**
	 * Called by ClearTrack before track handlers are notified; while it is null, clearing is
	 * skipped.
	 */
	public Blm_ais_track_clearer m_func_blm_ais_track_clear;

	/**
	 * Handlers are keyed by command code, plus 65281 for the area count result. Reply paths call
	 * get(code).process directly, so each code needs a registered handler before its reply
	 * arrives, or the call throws.
	 */
	private HashMap<Integer, UIHandler> mHandlerMap = new HashMap<Integer, UIHandler>();
	/* AIS structures */
	private RegionMap m_regionMap = new RegionMap();
	/**
	 * Holds the newest report per vessel id, as kept by UpdateAis; the area lookup and region
	 * callbacks read it.
	 */
	private AisMap m_aisMap = new AisMap();
	/**
	 * Single-ship replies queued by RecvOneAisAck, each taken out by GetShipRealtime.
	 */
	private ArrayList<BlmAis> aisList = new ArrayList<BlmAis>();
	/**
	 * Results of the latest multi-ship request; cleared when a new request is sent.
	 */
	private ArrayList<BlmAis> manyAisList = new ArrayList<BlmAis>();

	private ArrayList<BlmAis> areaAis = new ArrayList<BlmAis>();

	private ArrayList<Blm_ais_many_realtime_handler> m_manyAisHandlers = new ArrayList<Blm_ais_many_realtime_handler>();
	private ArrayList<Blm_ais_track_handler> m_trackHandlers = new ArrayList<Blm_ais_track_handler>();
	/**
	 * Bounds sent by RequestBoundsCount whose count replies are still pending; the newest is at
	 * the end.
	 */
	private ArrayList<BlmMapCenter> m_vecRequestExtent = new ArrayList<BlmMapCenter>();

	/**
	 * Sequence of the latest Refresh; region replies carrying any other seq are ignored.
	 */
	private int m_seq;
	/**
	 * Grid cell sizes for getRegionList: 180/256 and 360/256 degrees, which splits the world into
	 * 256 rows and 256 columns.
	 */
	static final double AIS_LATITUDE_UNIT = 0.703125;
	static final double AIS_LONGITUDE_UNIT = 1.40625;

	private ArrayList<BlmAis> trackList = new ArrayList<BlmAis>();

	private TVesselToPortDist vesselToPortDist = new TVesselToPortDist();
	private TVesselAISStatus _VslStatus = new TVesselAISStatus();
	private int m_totalSend;
	private int m_totalRecv;
	private boolean aisListLock;
	private boolean manyAisListLock;
	private boolean trackListLock;
	private boolean areaAisLock;
	//船舶价格
	private int aisPrice;
	private boolean timerfired;

	/**
	 * Each construction registers every reply parser again with Network. Parsers that call
	 * instance() act on the singleton rather than on this object.
	 */
	public BlmAisManagerImplement() {
		/* register request-response handler */
		Network.GetInstance().RegisterHandler(20744, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {
				g_ais_on_count_packet(s);
			}
		});
		Network.GetInstance().RegisterHandler(20745, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {

				g_ais_on_region_packet_msa(s);

			}
		});
		Network.GetInstance().RegisterHandler(1794, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {
				g_ais_on_region_packet(s);
			}
		});
		Network.GetInstance().RegisterHandler(1797, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {
				g_ais_on_many_realtime_packet(s);
			}
		});
		Network.GetInstance().RegisterHandler(337, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {
				instance().g_ais_on_track_packet(s);
			}
		});
		Network.GetInstance().RegisterHandler(20738, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {
				g_ais_on_one_realtime_packet(s);
			}
		});
		Network.GetInstance().RegisterHandler(20737, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {
				instance()._parseShipAisInfo(s);
			}
		});
		Network.GetInstance().RegisterHandler(264, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {
				instance()._parseShipToPortDistInfo(s);
			}
		});
		Network.GetInstance().RegisterHandler(4371, new CommonInterface() {
			@Override
			public void process(int cmd, String s) {
				instance()._parseAisPrice(s);
			}
		});
		m_seq = 0;

		m_totalSend = 0;
		m_totalRecv = 0;

		aisListLock = false;
		manyAisListLock = false;
		trackListLock = false;
		areaAisLock = false;

        // -1 means no price reply has arrived yet; getAisPrice returns it unchanged.
        aisPrice = -1;
	}

	/**
	 * Creates the object lazily on the first call and returns that same object afterwards.
	 */
	public static BlmAisManagerImplement instance() {
		if (m_pInstance == null) {
			m_pInstance = new BlmAisManagerImplement();
		}
		return m_pInstance;
	}

	public void RegisterHandler(int cmd, UIHandler handler) {
		mHandlerMap.put(cmd, handler);
	}

	@Override
	public void ReqShipRealtime(int mmsi) {
		// For example, mmsi 412345678 gives {mmsis:"412345678"}; RecvOneAisAck handles the reply.
		String requestString = String.format("{mmsis:\"%d\"}", mmsi);
		Network.GetInstance().SendPacket(20738, requestString);
	}

	@Override
	public void ReqShipsRealtime(IntVector mmsi) {
		
		// Spins until no other writer holds the list, so the clear below does not overlap an
		// append from RecvManyAisAck.
		while (manyAisListLock == true) {
		}
		manyAisListLock = true;
		manyAisList.clear();
	
		manyAisListLock = false;
		// Sends the mmsis in batches; the replies refill the list that was just cleared.
		GetAis(mmsi);
	}

	@Override
	public void ReqShipHistory(int mmsi, int start, int end) {
		
		// When getEnableTrace returns nonzero, no track request is sent and trackList stays as it
		// was.
		if(BlmUserManager.instance().getEnableTrace()!=0){
			Log.i("[disable trace]", "disable trace");
			return;
		}
		while (trackListLock == true) {
		}
		trackListLock = true;
		trackList.clear();
		trackListLock = false;
		String buf;
		// uid is sent empty; start and end are sent unchanged as integers.
		buf = String
				.format("{uid:\"%s\",mmsi:\"%d\",startdt:\"%d\",enddt:\"%d\"}",
						"", mmsi, start, end);
		Network.GetInstance().SendPacket(337, buf);
	}

	@Override
	public void ReqAreaRealtime(double xmin, double ymin, double xmax,
			double ymax) {
		BlmMapCenter extent = new BlmMapCenter();
		extent.lb.lat = ymin;
		extent.lb.lon = xmin;
		extent.rt.lat = ymax;
		extent.rt.lon = xmax;

		// Only the count request is sent here. Region data follows from g_ais_on_count_packet if
		// the count allows it.
		RequestBoundsCount(extent);
	}

	
	@Override
	public void ReqShipAisInfo(String mmsi, Boolean bonlyshore) {
		// The boolean is sent as 1 or 0; _parseShipAisInfo parses the reply into _VslStatus.
		String reqbuf =String.format(
				"{mmsi:\"%s\",ShoreAis:\"%d\"}",
				mmsi, bonlyshore?1:0);
		Network.GetInstance().SendPacket(20737, reqbuf);
	}

	@Override
	public void ReqShipToPortDistnce(String mmsi, long startTime, double x,
			double y, String destportId, String destport) {
		// Locale.US keeps '.' as the decimal separator in x and y whatever the device locale.
		String reqbuf = String.format(Locale.US,
				"{mmsi:\"%s\",time:\"%d\",x:%f,y:%f,portid:\"%s\",port:\"%s\"}",
				mmsi, startTime, x, y, destportId, destport);
		Network.GetInstance().SendPacket(264, reqbuf);
	}

	//添加船舶价格上传
	@Override
	public void reqAisPrice(int nSatType) {
		//判断参数是否有效
		if (nSatType < 0 || nSatType > 1)
			return;

		// Only 0 and 1 get this far; any other value returns without sending.
		String reqbuf = String.format("{sattp:%d}", nSatType);
		Network.GetInstance().SendPacket(4371, reqbuf);
	}


	@Override
	public BlmAis GetShipRealtime(int mmsi) {
		BlmAis tempAis=null;
		// Waits until no writer holds aisList before scanning it.
		while (aisListLock == true) {
		}

		aisListLock = true;

		Iterator<BlmAis> iter = aisList.iterator();
		boolean bfind = false;
		while (iter.hasNext()) {
			 tempAis = iter.next();
			String id = tempAis.id;
			// The id is compared as text, so a non-numeric or null id is skipped.
			if (String.valueOf(mmsi).equals(id)) {
				bfind = true;
				break;
			}

		}
		BlmAis ret;
		// A matched ship is removed, so each queued reply is handed out at most once; when nothing
		// matches the method returns null.
		if (bfind == true) {
			ret = tempAis;
			aisList.remove(tempAis);
			aisListLock = false;
		} else {
			aisListLock = false;
			tempAis = new BlmAis();
			tempAis.id = "-ffff";
			ret = null;
		}

		return ret;
	}

	@Override
	public ArrayList<BlmAis> GetShipsRealtime() {
		// Returns the live list, not a copy, so later replies keep changing what the caller holds.
		return manyAisList;
	}

	@Override
	public ArrayList<BlmAis> GetShipHistory() {
		return trackList;
	}

	@Override
	public ArrayList<BlmAis> GetAreaRealtime(double xmin, double ymin,
			double xmax, double ymax) {

		BlmMapCenter extent = new BlmMapCenter();
		extent.lonlat.lat = (ymax - ymin) / 2;
		extent.lonlat.lon = (xmax - xmin) / 2;
		extent.zoom = -1;

		extent.lb.lat = ymin;
		extent.lb.lon = xmin;
		extent.rt.lat = ymax;
		extent.rt.lon = xmax;

		// Searches the cache only; no request goes out.
		return GetAis(extent);

	}

	@Override
	public TVesselAISStatus GetShipAisInfo() {
		return _VslStatus;
	}

	@Override
	public TVesselToPortDist GetShipToPortDistnce() {
		return vesselToPortDist;
	}
	
	//船舶价格
	@Override
	public int getAisPrice() {
		return aisPrice;
	}
	

	/* extent is in degree */
	public void Refresh(BlmMapCenter extent) {
		// Incrementing before sending means every reply tagged with an earlier seq fails the seq
		// check in the region parsers.
		++m_seq;
		requestRegionAis(extent, m_seq);
	}

	public ArrayList<BlmAis> GetAis(BlmMapCenter extent) {
		ArrayList<BlmAis> inExtent=new ArrayList<BlmAis>();
		//遍历map计算存储该范围内的ais
		for (String key : m_aisMap.keySet()) {
			BlmAis ais = m_aisMap.get(key);
			// Scans the whole cache on each call; the new list holds the cached objects
			// themselves.
			if (extent.contains(ais.longitude, ais.latitude)) {
				inExtent.add(ais);
			}
		}
		
		return inExtent;
	}

	public void RequestBoundsCount(BlmMapCenter extent) {
		// Pushed before sending so the count reply can pop it.
		m_vecRequestExtent.add(extent);

		String buf;

		/* TODO: care for dateline */
		buf = String
				.format(Locale.US, "{lb:\"%f,%f\",rt:\"%f,%f\",shore:1}", extent.lb.lon,
						extent.lb.lat, extent.rt.lon, extent.rt.lat);
		Network.GetInstance().SendPacket(20744, buf);
	}

	/* requests are sent in batches of at most about 100 mmsis */
	public void GetAis(IntVector mmsiList) {
		String reqbuf = null;

		// Up to 100 ids go in one packet. Above that, the first packet is sent at i == 100 and
		// holds 101 ids, then one packet every 100 ids, and the remainder goes last: 250 ids give
		// packets of 101, 100 and 49.
		if (mmsiList.size() > 100) {
			ArrayList<Integer> tmp_mmsiList = new ArrayList<Integer>();

			for (int i = 0; i < mmsiList.size(); i++) {

				tmp_mmsiList.add(mmsiList.get(i));
				if ((i > 0 && i % 100 == 0) || i == (mmsiList.size() - 1)) {
					reqbuf = "{mmsis:\"" + StringUtils.join(tmp_mmsiList, "|")
							+ "\"}";
					Network.GetInstance().SendPacket(1797, reqbuf);
					tmp_mmsiList.clear();

				}
			}

		} else {
			reqbuf = "{mmsis:\"" + StringUtils.join(mmsiList, "|") + "\"}";
			Network.GetInstance().SendPacket(1797, reqbuf);
		}

	}

	public void RegisterManyAisHandler(Blm_ais_many_realtime_handler handler) {
		if (handler != null) {
			// Null handlers are ignored.
			m_manyAisHandlers.add(handler);
		}
	}

	public void NotifyManyAis(ArrayList<BlmAis> aisList) {
	}

	/* currently unimplemented */
	public void GetTrack(int mmsi, int start, int end) {
	}

	public void RegisterTrackHandler(Blm_ais_track_handler handler) {
		if (handler != null) {
			m_trackHandlers.add(handler);
		}
	}

	public void NotifyTrack(ArrayList<BlmAis> trackList) {

		// Clearing runs first, so listeners draw the new track on a cleared view.
		ClearTrack();
		for (int i = 0; i < m_trackHandlers.size(); i++) {
			m_trackHandlers.get(i).blm_ais_track_handler(trackList);
		}
	}

	public void ClearTrack() {
		if (m_func_blm_ais_track_clear != null)
			m_func_blm_ais_track_clear.blm_ais_track_clearer();
	}

	/* AIS localized adapter function */
	public void RecvRegionAck(String ships) {
		// An empty string skips parsing, but the 1794 handler is still called.
		if (ships.length() != 0) {

			// Records are separated by "||"; any record that fails unserialize is skipped.
			Tokens tokens = BlmUtilsImpl.blm_str_split(ships, "||");

			for (int i = 0; i < tokens.size(); i++) {
				BlmAis ais = new BlmAis();
				if (ais.unserialize(tokens.get(i)) == true) {
					UpdateAis(ais);
				}
			}
		}

		// The handler gets the whole cache, not only the ships from this reply.
		mHandlerMap.get(1794).process(1794, m_aisMap);

	}

	public void RecvManyAisAck(String ships) {

		if (ships.length() != 0) {
			Tokens tokens = BlmUtilsImpl.blm_str_split(ships, "||");

			for (int i = 0; i < tokens.size(); i++) {
				BlmAis ais = new BlmAis();
				if (ais.unserialize(tokens.get(i)) == true) {
					UpdateAis(ais);

					//do ManyAisListLock
					while (manyAisListLock == true) {
					}

					// The flag is flipped from false to true here and flipped back after the add.
					manyAisListLock = !manyAisListLock;

					// Added whatever UpdateAis returned, so a report older than the cached one
					// still appears in this list.
					manyAisList.add(ais);
					
					manyAisListLock = !manyAisListLock;
				}
			}
	
			// Called only when the reply had content.
			mHandlerMap.get(1797).process(1797, null);
		}

	}

	
	public void RecvOneAisAck(String ships) {

		if (ships.length() >0) {
			
			BlmAis ais = new BlmAis();
			// When the serialized format fails, a JSON array is tried and only its first element
			// is read. If neither format parses, the reply is dropped without a callback.
			if (!ais.unserialize(ships)) {

				if (ships.contains("[") ) {
					JsonElement jsonEl = parser.parse(ships);
					JsonArray jsonArr =  jsonEl.getAsJsonArray();
					if (jsonArr.size() == 0)
						return;
					JsonObject oneAis = jsonArr.get(0).getAsJsonObject();
				

					ais.id = oneAis.get("mmsi").getAsString();
					ais.name = oneAis.get("name").getAsString();
					ais.time = oneAis.get("time").getAsInt();
					ais.longitude = ais.x = oneAis.get("x").getAsFloat();
					ais.latitude =  ais.y = oneAis.get("y").getAsDouble();
					ais.stype = oneAis.get("shiptp").getAsInt();
					ais.course = oneAis.get("cog").getAsInt();
					ais.speed = oneAis.get("sog").getAsInt();
					ais.srcid = oneAis.get("srcid").getAsInt();
					ais.type = BlmObjectType.BLM_TYPE_AIS.getValue();
					
				}

				 
			}
			// id stays null when neither format parsed, so nothing is cached or queued.
			if (ais.id == null)
				return;
			UpdateAis(ais);
			
			// Waits for GetShipRealtime to finish scanning before appending.
			while (aisListLock) {
			}
			
			aisListLock = !aisListLock;

			aisList.add(ais);
			
			aisListLock = !aisListLock;

			// The handler gets no data; the receiver is expected to fetch it with GetShipRealtime.
			mHandlerMap.get(20738).process(20738, null);

		}
		
	}

	public boolean UpdateRegion(BlmRegion region) {
		// Only a region already in m_regionMap is updated; unknown ids return false and are not
		// added.
		BlmRegion pRegion = getRegion(region.regionId);
		if (pRegion != null) {
			if (pRegion.lastupdate < region.lastupdate) {
				pRegion.lastupdate = region.lastupdate;
				return true;
			}
		}

		return false;
	}

	public boolean UpdateAis(BlmAis ais) {
		BlmAis stored = m_aisMap.get(ais.id);
		// New ids are stored, and a newer report replaces the stored one; the result tells
		// whether the report was newer.
		if (stored == null) {
			m_aisMap.put(ais.id, ais);
		} else {
			// Equal times count as not newer, so a repeated report keeps the stored object.
			if (stored.time >= ais.time)
				return false;
			m_aisMap.put(ais.id, ais);
		}

		return true;
	}

	/* temporarily do not ask for AIS data */
	public void RequestAis() {
	}

	public void ClearAllAis() {
		m_aisMap.clear();
	}

	public final AisMap GetAisMap() {
		return m_aisMap;
	}

	public int GetSeq() {
		return m_seq;
	}

	public BlmRegion getRegion(int regionId) {
		// A missing id yields null.
		if (m_regionMap.get(regionId) == null)
			return null;
		else {
			return m_regionMap.get(regionId);
		}
	}

	public void requestRegionAis(BlmMapCenter extent, int nseq) {
		String buf;

		/* TODO: care for dateline */
		buf = String
				.format(Locale.US, "{lb:\"%f,%f\",rt:\"%f,%f\",shore:1,shore:1,seq:%d}",
						extent.lb.lon, extent.lb.lat, extent.rt.lon,
						extent.rt.lat, nseq);

		Network.GetInstance().SendPacket(20745, buf);
	}

	/**
	 * Requests one grid cell. On first use the region is created and lastupdate 0 and timescope 0
	 * are sent; later calls send the stored lastupdate and a timescope raised by one each time.
	 */
	public void requestRegionAis(final int regionId, int seq) {
		int lastupdate = 0;
		int timescope = 0;

		BlmRegion pRegion = getRegion(regionId);
		if (pRegion != null) {
			lastupdate = pRegion.lastupdate;
			timescope = pRegion.timescope + 1;
			pRegion.timescope = timescope;
		} else {
			BlmRegion region = new BlmRegion(regionId);
			m_regionMap.put(regionId, region);
		}

		// For example, region 5001, lastupdate 0, timescope 0 and seq 3 give "region":"005001" and
		// "timescope":"0_3".
		String requestString = String
				.format("{\"region\":\"%06d\",\"lastupdate\":\"%d\",\"timescope\":\"%d_%d\"}",
						regionId, lastupdate, timescope, seq);
		Network.GetInstance().SendPacket(1794, requestString);
	}
	
	public void _parseShipToPortDistInfo(String data){

		try {
			ShipToPortDistInfo mShipToPortDistInfo = gson.fromJson(data,
					ShipToPortDistInfo.class);
			int ncode = mShipToPortDistInfo.eid;

			// Reset comes before the eid check, so an error reply leaves the fields reset and the
			// 264 handler still fires.
			vesselToPortDist.Reset();

			if (ncode > 0) {

			} else {
				vesselToPortDist.mmsi = mShipToPortDistInfo.mmsi;
				// Any unparsable number throws; the catch below swallows it and no callback is
				// made.
				vesselToPortDist.blmeta = Long
						.parseLong(mShipToPortDistInfo.eta);
				vesselToPortDist.dist = Double
						.parseDouble(mShipToPortDistInfo.distance);
			}
			mHandlerMap.get(264).process(264, null);
		} catch (Exception e) {
		}
		
	}

	public void _parseShipAisInfo(String data) {

		try {
			ShipAisInfo mShipAisInfo = gson.fromJson(data, ShipAisInfo.class);
			int ncode = mShipAisInfo.eid;

			// As with distance, an error reply leaves _VslStatus reset but the 20737 handler is
			// still called.
			_VslStatus.Reset();

			if (ncode > 0) {

			} else {

				// These fields arrive as strings and are parsed here; one bad value drops the
				// whole reply without a callback.
				_VslStatus.x = Double.parseDouble(mShipAisInfo.x);
				_VslStatus.y = Double.parseDouble(mShipAisInfo.y);
				_VslStatus.time = Long.parseLong(mShipAisInfo.time);
				_VslStatus.nav_status = mShipAisInfo.nav_status;
				_VslStatus.sog = Integer.parseInt(mShipAisInfo.sog);
				_VslStatus.cog = Integer.parseInt(mShipAisInfo.cog);
				_VslStatus.true_head = Integer.parseInt(mShipAisInfo.true_head);
				_VslStatus.ship_type = mShipAisInfo.ship_type;
				_VslStatus.dest = mShipAisInfo.dest;
				_VslStatus.destportid = mShipAisInfo.destportid;
				_VslStatus.from = mShipAisInfo.from;
				_VslStatus.fromportid = mShipAisInfo.fromportid;
				_VslStatus.eta = Long.parseLong(mShipAisInfo.eta);
				_VslStatus.srcid = Integer.parseInt(mShipAisInfo.srcid);

			}
			
			mHandlerMap.get(20737).process(20737, null);

		} catch (Exception e) {
		}
		
	}


	public void _parseAisPrice(String data) {

		try {
			AisPrice mAisPrice = gson.fromJson(data, AisPrice.class);
			int ncode = mAisPrice.eid;

			vesselToPortDist.Reset();

			// When eid is above 0, aisPrice keeps its previous value and no callback is made.
			if (ncode > 0) {

			} else {
				aisPrice = mAisPrice.nprice;
				mHandlerMap.get(4371).process(4371, null);
			}
		} catch (Exception e) {
		}


	}

	/**
	 * Lists the grid cells that the extent covers.
	 */
	public static IntVector getRegionList(BlmMapCenter extent) {
		IntVector regionList = new IntVector();

		// For example, lon 0 gives column floor(180/1.40625) = 128 and lat 0 gives row
		// floor(90/0.703125) = 128, so the id is 128*1000+128 = 128128.
		int xmin = (int) Math.floor((extent.lb.lon + 180) / AIS_LONGITUDE_UNIT);
		int xmax = (int) Math.floor((extent.rt.lon + 180) / AIS_LONGITUDE_UNIT);
		// lon 180 lands on column 256, which is replaced by 0.
		if (xmax == 256)
			xmax = 0;

		int ymin = (int) Math.floor((extent.lb.lat + 90) / AIS_LATITUDE_UNIT);
		int ymax = (int) Math.floor((extent.rt.lat + 90) / AIS_LATITUDE_UNIT);
		// lat 90 lands on row 256, which is clamped to row 255.
		if (ymax == 256)
			ymax = 255;

		for (int i = xmin; i <= xmax; ++i) {
			for (int j = ymin; j <= ymax; ++j) {
				// Rows stay below 1000, so column*1000+row gives each cell its own id.
				regionList.add(i * 1000 + j);
			}
		}

		return regionList;

	}
	
	public static void g_ais_on_region_packet_msa(String packet){
		
		
		try {
			
			JsonParser parser    = new JsonParser();
			JsonElement jsonEl = parser.parse(packet);
			JsonObject js = jsonEl.getAsJsonObject();
			
			int seq = 0;
			String ships = null;
			
			if (js != null) {
				// When seq or ships is missing, get returns null and the call throws; the catch
				// logs it.
				seq = js.get("seq").getAsInt();
				ships = js.get("ships").getAsString();
			}
			// Replies to an earlier Refresh, or replies without ships, are dropped.
			if (seq!=instance().GetSeq() || ships == null)
			{
				
				return;
			}
			else{
			
				instance().RecvRegionAck(ships);
			}
			
		} catch (Exception e) {
			Log.i("e", e.toString());
		}
			
	}

	public static void g_ais_on_region_packet(String packet) {

		try {

			JsonReader reader = new JsonReader(new StringReader(packet));
			reader.setLenient(true);

			Region_packet mRegion_packet = gson.fromJson(reader,
					Region_packet.class);

			// Only eid 0 replies are processed.
			if (mRegion_packet.eid == 0) {
				int seq = 0;

				BlmRegion region = new BlmRegion();
				region.lastupdate = Integer.parseInt(mRegion_packet.lastupdate);
				region.regionId = Integer.parseInt(mRegion_packet.regionid);
				Log.i("ais", mRegion_packet.regionid);
			//split timescope and seq
			Tokens timescopeAndSeq = BlmUtilsImpl.blm_str_split(
					mRegion_packet.timescope, "_");

			// For example, timescope "2_7" gives timescope 2 and seq 7. Without exactly two parts
			// seq stays 0, so the reply passes only while the current seq is 0.
			if (timescopeAndSeq.size() == 2) {

				region.timescope = Integer.parseInt(timescopeAndSeq.get(0));
				seq = Integer.parseInt(timescopeAndSeq.get(1));
			}

			if (seq != instance().GetSeq()) {
				return;
			}

			String ships = mRegion_packet.ships;

			instance().RecvRegionAck(ships);
			}

		} catch (Exception e) {
			Log.i("e", e.toString());
		}
	}

	public static void g_ais_on_count_packet(String packet) {
		// A count reply with no pending request is ignored.
		if (instance().m_vecRequestExtent.size() == 0) {
			return;
		}
		BlmMapCenter extent = instance().m_vecRequestExtent
				.get(instance().m_vecRequestExtent.size() - 1);
		instance().m_vecRequestExtent.remove(instance().m_vecRequestExtent
				.size() - 1);

		

		// Only the reply to the last pending request acts on the count. If more requests are still
		// queued, the newest one, taken off above, is re-sent and all the others are dropped, which
		// collapses any burst of requests into a single follow-up.
		if (instance().m_vecRequestExtent.size() == 0) {

			int count = 0;

			try {
				
				JsonParser parser    = new JsonParser();
				JsonElement jsonEl = parser.parse(packet);
				JsonObject js = jsonEl.getAsJsonObject();

				if (js != null) {
					JsonElement je = js.get("count");
					// A missing count leaves 0, which takes the loading branch.
					if (je != null)
						count = je.getAsInt();
				}

				// With at most 1500 ships, handler 65281 gets 0 and the region data is requested.
				// Above that it gets 1 and nothing loads.
				if (count <= 1500) {
					instance()
							.mHandlerMap
							.get(65281)
							.process(65281,
									0);
					instance().Refresh(extent);
				} else {
					instance()
							.mHandlerMap
							.get(65281)
							.process(65281,
									1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			instance().m_vecRequestExtent.clear();
			instance().RequestBoundsCount(extent);
		}

	}

	public static void g_ais_on_many_realtime_packet(String packet) {

		// -1 means no eid was seen; any other eid in the reply drops it below.
		int eid = -1;
		String ships = "";

		JsonReader reader = new JsonReader(new StringReader(
				packet));
		reader.setLenient(true);

		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals("eid")) {
					eid = reader.nextInt();
				} else if (key.equals("ships")) {
					ships = reader.nextString();
				}
			}
			reader.endObject();
			if (eid != -1) {

				return;
			}
			instance().RecvManyAisAck(ships);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void g_ais_on_one_realtime_packet(String packet) {

        // Unlike the other parsers, this one passes the raw packet on; RecvOneAisAck works out its
        // format.
        instance().RecvOneAisAck(packet);
	}

	public void g_ais_on_track_packet(String packet) {

		JsonReader reader = new JsonReader(new StringReader(
				packet));
		reader.setLenient(true);


		// A reply that is not a JSON array, such as an error object, is taken as an empty track.
		JsonElement jsonEl = parser.parse(reader);
		JsonArray jsonArr = jsonEl.isJsonArray() ? jsonEl.getAsJsonArray() : new JsonArray();

		ArrayList<String> list = new ArrayList<String>();

		try {
			for (int i = 0; i < jsonArr.size(); i++) {

				// Each element must be a JSON string; one non-string element drops the whole reply
				// with no callback.
				list.add(jsonArr.get(i).getAsString());
			}
		} catch (Exception e) {
			return;
		}

		while (instance().trackListLock == true) {
		}
		
		instance().trackListLock = false;
		
		for (int i = 0; i < list.size(); i++) {
			BlmAis ais = new BlmAis();
			String track = list.get(i);
			// Track points that parseTrack rejects are skipped.
			if (ais.parseTrack(track))
				instance().trackList.add(ais);
		}

		// Called even when the track came back empty.
		mHandlerMap.get(337).process(337, null);

	}

}
