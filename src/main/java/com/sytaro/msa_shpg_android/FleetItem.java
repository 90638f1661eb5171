/*
 * Keeps two in-memory lists of fleets and their ships, one static and one dynamic, and updates
 * them with realtime AIS positions. It is a single shared instance: context must be set before the
 * first instance() call, and the manager singletons are obtained then. retrieveStaticFleetsInfo
 * and retrieveDynamicFleetsInfo rebuild the lists from FleetsBaseInfo and collect MMSI numbers.
 * When the config flag or an earlier request asks for it, they then request realtime AIS for those
 * numbers. getAISInfo merges AIS results into every matching ship, re-sorts each fleet, recounts
 * online ships and redraws the fleet lists on the phone or tablet main activity. Create, rename,
 * delete and add-ship calls change the local lists and also call BlmFleetManager.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;

import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.impls.BlmConfigManager;
import com.renvibex.android.model.impls.BlmFleetManager;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.FleetsBaseInfo;
import com.renvibex.android.model.types.ShipBaseInfo;
import com.renvibex.android.model.utils.IntVector;

import java.util.ArrayList;
import java.util.Date;

public final class FleetItem {
	
	/**
	 * Created lazily by instance(); every caller shares its lists and flags.
	 */
	private static FleetItem instance;
	
	/**
	 * Must be assigned before the first instance() call, because
	 * BlmConfigManager.instance(context) is called only once, at creation.
	 */
	public static Context context;
	
	/**
	 * Assigned together with instance and never replaced, so all FleetItem methods use the same
	 * managers.
	 */
	private static BlmAisManagerImplement aisManager;
	private static BlmConfigManager configManager;
	private static BlmFleetManager fleetManager;
	/**
	 * Gates for the AIS requests: requestStaticAis and requestDynamicAis send only while their
	 * flag is true, then clear it. The retrieve methods and init set them back to true.
	 */
	private boolean static_ais = true, dynamic_ais = true;
	/**
	 * Set by the first AIS request and never cleared in this class. After that, each later
	 * retrieve call requests AIS again even if the config flag is not "1".
	 */
	private boolean staticAis_need_refresh = false;
	private boolean dynamicAis_need_refresh = false;
	/**
	 * Chooses how getAISInfo redraws: true calls refreshMyfleetView (second argument false), false
	 * calls updateFleetView (second argument true).
	 */
	private boolean isRefresh = false;
	/**
	 * MMSI numbers collected by the retrieve methods and sent with ReqShipsRealtime; cleared on
	 * each rebuild.
	 */
	IntVector static_mmsi = new IntVector();
	IntVector dynamic_mmsi = new IntVector();
	
	/**
	 * Fleets whose ts is not 0, kept apart from the shown lists. Their names and ids still count
	 * in the name and id uniqueness checks.
	 */
	ArrayList<FleetDetail> static_removedfleets = new ArrayList<FleetDetail>();
	ArrayList<FleetDetail> dynamic_removedfleets = new ArrayList<FleetDetail>();
	
	/**
	 * Fleets with ts 0. The static list is the only one searched by createNameforNewFleet,
	 * createIdforNewFleet, queryFleetIdByShipId and addShipToLocalFleet.
	 */
	public ArrayList<FleetDetail> static_fleetslist = new ArrayList<FleetDetail>();
	public ArrayList<FleetDetail> dynamic_fleetslist = new ArrayList<FleetDetail>();
	
	/**
	 * Inner class, so each instance is bound to the FleetItem that created it.
	 */
	public class ShipDetail
	{
		public String id;
		public String name;
		public int mmsi;
		public double lon;
		public double lat;
		/**
		 * parseAISInfo sets 1 for online, 2 for offline and 3 when the AIS time is 0. Compare
		 * sorts by this value.
		 */
		public int status;
		/**
		 * 0 for an active ship. The delete methods set it to 1 before removing the ship.
		 */
		public int ts;
		
		public String fleet_id;
		
		/**
		 * A copy made by cloneBlmAis from the latest AIS result; null until one arrives.
		 */
		BlmAis ais = null;
	}

	/**
	 * ts 0 means the fleet is shown. deleteStaticFleet and deleteDynamicFleet set it to 1 and move
	 * the fleet to the removed list.
	 */
	public class FleetDetail
	{
		public String id;
		public String name;
		public int ts;
		
		/**
		 * Number of ships with status 1. It is recounted only by parseAISInfo and adjusted by the
		 * add and delete ship methods.
		 */
		public int ship_online_count;
		public ArrayList<ShipDetail> shipItems;
	}
	
	/**
	 * Not synchronized; the first call creates the instance and the three managers, and later
	 * calls return the same object.
	 */
	public static FleetItem instance(){
		if(instance == null){
			instance = new FleetItem();
			aisManager = BlmAisManagerImplement.instance();
			configManager = BlmConfigManager.instance(context);
			fleetManager = BlmFleetManager.instance();
		}
		return instance;
	}
	
	/**
	 * Clears both kinds of lists and re-enables AIS requests. It leaves staticAis_need_refresh,
	 * dynamicAis_need_refresh and isRefresh as they were.
	 */
	public void init(){
		static_ais = true;
		dynamic_ais = true;
		
		static_mmsi.clear();
		static_fleetslist.clear();
		static_removedfleets.clear();
		
		dynamic_mmsi.clear();
		dynamic_fleetslist.clear();
		dynamic_removedfleets.clear();
	}
	
	public void sendAddFleet(String fleet_id, String fleet_name){
		fleetManager.AddFleet(fleet_id, fleet_name);
	}
	
	public void sendAddShip(String user_id, String fleet_id, String ship_id){
		fleetManager.AddFleetShip(fleet_id, ship_id, 0, "", "");
	}
	
	/**
	 * A null fleetinfo leaves every list untouched and returns the current static list. Otherwise
	 * the three static collections are rebuilt from scratch, and the same list object is returned.
	 */
	public ArrayList<FleetDetail> retrieveStaticFleetsInfo(Context cxt, ArrayList<FleetsBaseInfo> fleetinfo){
		if(fleetinfo != null){
			static_ais = true;
			
			static_mmsi.clear();
			static_fleetslist.clear();
			static_removedfleets.clear();
			
			for(int i=0; i<fleetinfo.size(); i++){
				FleetsBaseInfo baseinfo = fleetinfo.get(i);
				FleetDetail fleetItem = new FleetDetail();
				fleetItem.id = baseinfo.fleetid;
				fleetItem.name = baseinfo.fleetname;
				fleetItem.ts = baseinfo.ts;
				//ship list
				ArrayList<ShipDetail> shipItems = new ArrayList<ShipDetail>();
				ArrayList<ShipBaseInfo> shiplist = baseinfo.m_shipList;
				if(shiplist != null){
					for(int j=0; j<shiplist.size(); j++){
						ShipBaseInfo shipinfo = shiplist.get(j);
						ShipDetail shipItem = new ShipDetail();
						shipItem.fleet_id = fleetItem.id;
						shipItem.id = shipinfo.shipid;
						shipItem.name = shipinfo.shipname;
						shipItem.mmsi = shipinfo.mmsi;
						shipItem.status = shipinfo.status;
						shipItem.ts = shipinfo.ts;
						shipItem.lon = shipinfo.lon;
						shipItem.lat = shipinfo.lat;

						// Only ships whose fleet and own ts are both 0 are kept and have their
						// MMSI collected. A removed fleet therefore ends up with an empty ship
						// list.
						if(fleetItem.ts == 0 && shipItem.ts == 0){
							static_mmsi.add(shipItem.mmsi);
							shipItems.add(shipItem);
						}
					}
				}
				// Left at 0 here because no status has come from AIS yet; parseAISInfo recounts
				// it.
				fleetItem.ship_online_count = 0;
				fleetItem.shipItems = shipItems;
				if(shipItems != null){
					sortShipsByStatus(shipItems);
				}
				
				// ts 0 goes to the shown list, any other value to static_removedfleets.
				if (fleetItem.ts == 0)
					static_fleetslist.add(fleetItem);
				else
					static_removedfleets.add(fleetItem);
			}
			
			//init_ais
			String ret = configManager.getConfig("ais_showonlyfleet");
			// Example: with config "0" on the first load, no AIS is requested. Once any static
			// request has run, staticAis_need_refresh is true, so every later load requests again
			// with isRefresh true.
			if(ret.equalsIgnoreCase("1") || staticAis_need_refresh){
				static_ais = true;
				requestStaticAis(true);
			}
		}
		
		return static_fleetslist;
	}
	
	/**
	 * Asks the server only when nothing is loaded yet; a filled list is not re-requested here.
	 */
	public void requestStaticFleet(){
		if(static_fleetslist==null || static_fleetslist.isEmpty())
		{			
			fleetManager.ReqFleet();
		}
	}
	
	public void requestDynamicFleet(){
		if(dynamic_fleetslist==null || dynamic_fleetslist.isEmpty())
		{			
			fleetManager.ReqDynamicFleet();
		}
	}
	
	/**
	 * Does nothing while a request is outstanding (static_ais false) or when no MMSI was
	 * collected. The flag stays false until a retrieve call or init resets it.
	 */
	public void requestStaticAis(boolean need_refresh){
		if(static_ais && !static_mmsi.isEmpty()){
			//request ais
			static_ais = false;
			// Clears the isSearchReq flags of both query-result screens before sending, then asks
			// for realtime AIS for all static MMSI numbers.
			staticAis_need_refresh = true;
			isRefresh = need_refresh;
			PhoneQueryResultActivity.isSearchReq = false;
			PopQueryResult.isSearchReq = false;
			aisManager.ReqShipsRealtime(static_mmsi);
		}
	}
	
	/**
	 * Same gate as requestStaticAis, but using the dynamic flag and dynamic_mmsi.
	 */
	public void requestDynamicAis(boolean need_refresh){
		if(dynamic_ais && !dynamic_mmsi.isEmpty()){
			//request ais
			dynamic_ais = false;
			dynamicAis_need_refresh = true;
			isRefresh = need_refresh;
			PhoneQueryResultActivity.isSearchReq = false;
			PopQueryResult.isSearchReq = false;
			aisManager.ReqShipsRealtime(dynamic_mmsi);
		}
	}
	
	/**
	 * Sets isRefresh so that the next AIS result goes through refreshMyfleetView, then re-requests
	 * the static fleets from the server.
	 */
	public void refreshMyFleetData(boolean my_ship_fleet_only){
		isRefresh = true;
		fleetManager.ReqFleet();
	}
	
	/**
	 * Runs on the UI thread and rebuilds both fleet lists with false as the second argument. It
	 * picks the tablet MainActivity or PhoneMainActivity by LauncherActivity.isPhone.
	 */
	public void refreshMyfleetView(){
		if (!LauncherActivity.isPhone){
			MainActivity.instance().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					MainActivity.instance().confStaticFleetsList(null,false);
					MainActivity.instance().confDynamicFleetsList(null,false);
				}
			});
		}
		else{
			PhoneMainActivity.instance().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					PhoneMainActivity.instance().confStaticFleetsList(null,false);
					PhoneMainActivity.instance().confDynamicFleetsList(null,false);
				}
			});
		}
	}
	
	/**
	 * Mirrors retrieveStaticFleetsInfo. The difference is that every ship is kept, whatever its
	 * ts. Only ships of fleets with ts 0 contribute MMSI numbers.
	 */
	public ArrayList<FleetDetail> retrieveDynamicFleetsInfo(Context cxt, ArrayList<FleetsBaseInfo> fleetinfo){
		if(fleetinfo != null){
			dynamic_ais = true;
			
			dynamic_mmsi.clear();
			dynamic_fleetslist.clear();
			dynamic_removedfleets.clear();
			
			for(int i=0; i<fleetinfo.size(); i++){
				FleetsBaseInfo baseinfo = fleetinfo.get(i);
				FleetDetail fleetItem = new FleetDetail();
				fleetItem.id = baseinfo.fleetid;
				fleetItem.name = baseinfo.fleetname;
				fleetItem.ts = baseinfo.ts;
				//ship list
				ArrayList<ShipDetail> shipItems = new ArrayList<ShipDetail>();
				ArrayList<ShipBaseInfo> shiplist = baseinfo.m_shipList;
				if(shiplist != null){
					for(int j=0; j<shiplist.size(); j++){
						ShipBaseInfo shipinfo = shiplist.get(j);
						ShipDetail shipItem = new ShipDetail();
						shipItem.fleet_id = fleetItem.id;
						shipItem.id = shipinfo.shipid;
						shipItem.name = shipinfo.shipname;
						shipItem.mmsi = shipinfo.mmsi;
						shipItem.status = shipinfo.status;
						shipItem.ts = shipinfo.ts;
						shipItem.lon = shipinfo.lon;
						shipItem.lat = shipinfo.lat;
						
						// Ships of a removed fleet stay in its ship list but are not asked for
						// AIS.
						if(fleetItem.ts == 0){
							dynamic_mmsi.add(shipItem.mmsi);
						}
						
						shipItems.add(shipItem);	
					}
				}
				
				//sort shipItems by status
				fleetItem.ship_online_count = 0;
				fleetItem.shipItems = shipItems;
				if(shipItems != null){
					sortShipsByStatus(shipItems);
				}
				
				if (fleetItem.ts == 0)
					dynamic_fleetslist.add(fleetItem);
				else
					dynamic_removedfleets.add(fleetItem);
			}
			
			//init_ais
			String ret = configManager.getConfig("ais_showonlyfleet");
			// Same trigger as the static case, based on dynamicAis_need_refresh.
			if(ret.equalsIgnoreCase("1") || dynamicAis_need_refresh){
				dynamic_ais = true;
				requestDynamicAis(true);
			}
		}
		
		return dynamic_fleetslist;
	}
	
	//return true is new fleet created successfully, or false
	public boolean createNewFleet(String fleet_id, String new_name, boolean is_static){

		// Builds an empty active fleet first. It is added locally and sent to the server only if
		// the name is not in use among active or removed fleets of the same kind. The id is not
		// checked.
		boolean result = false;
		
		FleetDetail fleetItem = new FleetDetail();
		fleetItem.id = fleet_id;
		fleetItem.name = new_name;
		fleetItem.ts = 0;
		
		fleetItem.ship_online_count = 0;
		ArrayList<ShipDetail> shipItems = new ArrayList<ShipDetail>();
		fleetItem.shipItems = shipItems;
		
		//check fleet name 
		boolean isUsed = checkNameUsed(fleet_id, new_name, is_static);

		// A null name counts as used (see checkNameUsed), so the method returns false and sends
		// nothing.
		if(!isUsed){
			//add fleet
			sendAddFleet(fleet_id, new_name);
			if(is_static){
				static_fleetslist.add(fleetItem);
			}
			else{
				dynamic_fleetslist.add(fleetItem);
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Appends the smallest index from 1 upward whose result matches no name in static_fleetslist
	 * or static_removedfleets. Example: "Fleet" with "Fleet1" and "Fleet2" taken returns "Fleet3".
	 * A null def_name is returned as null.
	 */
	public String createNameforNewFleet(String def_name){
		boolean is_passed = false;
		int index = 1;
		
		String retString = def_name;
		
		if(def_name != null){
			while(false == is_passed){
				retString = def_name + index;
				int i = 0;
				for(i=0; i<static_fleetslist.size(); i++){
					FleetDetail item = static_fleetslist.get(i);
					if(item != null){
						if(retString.equals(item.name)){
							index++;
							break;
						}
					}
				}
				
				// When the loop stopped early, a match was found and index was already
				// incremented, so the next candidate is tried.
				if(i<static_fleetslist.size())
					continue;
				
				for(i=0; i<static_removedfleets.size(); i++){
					FleetDetail item = static_removedfleets.get(i);
					if(item != null){
						if(retString.equals(item.name)){
							index++;
							break;
						}
					}
				}
				
				if(i<static_removedfleets.size())
					continue;
				
				is_passed = true;
			}
		}
		
		return retString;
	}
	
	/**
	 * Returns the smallest number from 0 upward that is not used as an id in the static active or
	 * removed lists. Example: ids "0" and "1" in use give 2. Ids are compared as decimal strings.
	 */
	public int createIdforNewFleet(){
		boolean is_passed = false;
		int index = 0;

		
		while(false == is_passed){
			
			int i = 0;
			for(i=0; i<static_fleetslist.size(); i++){
				FleetDetail item = static_fleetslist.get(i);
				if(item != null){
					if(item.id.equals(String.valueOf(index))){
						index++;
						break;
					}
				}
			}
			
			if(i<static_fleetslist.size())
				continue;
			
			for(i=0; i<static_removedfleets.size(); i++){
				FleetDetail item = static_removedfleets.get(i);
				if(item != null){
					if(item.id.equals(String.valueOf(index))){
						index++;
						break;
					}
				}
			}
			
			if(i<static_removedfleets.size())
				continue;
			
			is_passed = true;
		}
		
		return index;
	}
	
	//check fleet name, return true if the name is already used
	public boolean checkNameUsed(String fleet_id, String new_name, boolean is_static){
		// The helpers return "" when the name is free, the id of the using fleet, or null for a
		// null name. Only "" counts as free here.
		boolean check_result = false;

		String result;
		if(is_static)
			result = checkStaticNameUsed(new_name);
		else
			result = checkDynamicNameUsed(new_name);

		if("".equals(result)){
			check_result = false;
		}
		else{
			check_result = true;
		}
		return check_result;
	}
	
	/**
	 * Only active fleets are renamed locally, but the server rename is sent whatever the local
	 * search finds.
	 */
	public void renameFleet(String fleet_id, String new_name, boolean is_static){
		if(is_static){
			renameStaticFleet(fleet_id, new_name);
		}
		else{
			renameDynamicFleet(fleet_id, new_name);
		}
		fleetManager.RenameFleet(fleet_id, new_name);
	}
	
	/**
	 * Expected to receive the reply to ReqShipsRealtime. isRefresh decides between the two
	 * redraws, and its value is left unchanged afterwards.
	 */
	public void getAISInfo(ArrayList<BlmAis> aisVec){
		//parse ais info to be consist with fleet info 
		parseAISInfo(aisVec);
		
		if(isRefresh){
			refreshMyfleetView();
		}
		else{
			//update view
			updateFleetView();
		}
	}
	
	/**
	 * The fleet is kept in the removed list with ts 1 rather than dropped, so its name and id stay
	 * reserved. The server delete is sent even if no local fleet matched.
	 */
	public void deleteFleet(String fleet_id, boolean is_static){
		if(is_static){
			deleteStaticFleet(fleet_id);
		}
		else{
			deleteDynamicFleet(fleet_id);
		}
		fleetManager.DeleteFleet(fleet_id);
	}
		
	/**
	 * Removes the ship locally, then sends the delete with mmsi 0 and empty strings.
	 */
	public void deleteShip(String fleet_id, String ship_id, boolean is_static){
		if(is_static){
			deleteStaticFleetShip(fleet_id, ship_id);
		}
		else{
			deleteDynamicFleetShip(fleet_id, ship_id);
		}
		fleetManager.DeleteFleetShip(fleet_id, ship_id, 0, "", "");
	}

	//return fleet id
	public String queryFleetIdByShipId(String ship_id){
		// Returns the id of the first active static fleet holding a ship with this id, or "" when
		// none does or ship_id is null. Dynamic fleets are not searched.
		String ret = "";
		
		if(ship_id != null){
			for(int i=0; i<static_fleetslist.size(); i++){
				FleetDetail fleet = static_fleetslist.get(i);
				ArrayList<ShipDetail> ship_list = fleet.shipItems;
				if(ship_list != null){
					int j;
					for(j=0; j<ship_list.size(); j++){
						ShipDetail ship = ship_list.get(j);
						if(ship_id.equals(ship.id)){
							ret = fleet.id;
							break;
						}
					}
					
					// The inner loop ended early only on a match, so this also stops the fleet
					// loop.
					if(j < ship_list.size())
						break;
				}
			}
		}
		
		return ret;
	}

	public void addShipToFleet(String fleet_id, String myship_id, String myship_name,String mmsi, int status, double lat, double lon) {
		// Integer.parseInt throws NumberFormatException for a non-numeric mmsi. The local list is
		// updated even when the server call is skipped because an id is null.
		if(fleet_id != null && myship_id != null){
			//send to server
			fleetManager.AddFleetShip(fleet_id, myship_id, Integer.parseInt(mmsi), myship_name, "");

		}
		//update local fleet list
		addShipToLocalFleet(fleet_id, myship_id, myship_name,mmsi, status, lat, lon);
	}

	/**
	 * Only static active fleets are searched. A ship id already in the fleet causes an early
	 * return with no change and no redraw.
	 */
	public void addShipToLocalFleet(String fleet_id, String myship_id, String myship_name,String mmsi, int status, double lat, double lon){
		ShipDetail shipItem = new ShipDetail();
		shipItem.fleet_id = fleet_id;
		shipItem.id = myship_id;
		shipItem.name = myship_name;
		shipItem.mmsi = Integer.parseInt(mmsi);
		shipItem.status = status;
		shipItem.ts = 0;
		shipItem.lat = lat;
		shipItem.lon = lon;
		for(int i=0; i<static_fleetslist.size(); i++){
			FleetDetail fleet = static_fleetslist.get(i);
			if(fleet != null && fleet.id.equals(fleet_id)){
				ArrayList<ShipDetail> ship_list = fleet.shipItems;
				if(ship_list != null){
					for(int j=0; j<ship_list.size(); j++){
						ShipDetail ship = ship_list.get(j);
						if(myship_id.equals(ship.id)){
							//ship already in this fleet
							return;	
						}
					}
				}
				else
					ship_list = new ArrayList<ShipDetail>();
				
				//add new ship to fleet
				ship_list.add(shipItem);
				// The online count is adjusted directly here rather than recounted.
				if(shipItem.status == 1){
					fleet.ship_online_count++;
				}
				
				//sort ships by status
				sortShipsByStatus(ship_list);
				
				fleet.shipItems = ship_list;
				
				//update listfragment
				if (!LauncherActivity.isPhone){
					MainActivity.instance().confStaticFleetsList(null,false);
				}
				else{
					PhoneMainActivity.instance().confStaticFleetsList(null,false);
				}
				break;
			}
		}
	}

	
	//private
	//return "" or the id of the fleet using the name
	private String checkStaticNameUsed(String new_name){
		// Searches active fleets first and falls into removed fleets only when no active fleet
		// matched. result becomes "" only when both loops finish without a match.
		String result = null;
		
		if(new_name != null){	
			int i = 0;
			for(i=0; i<static_fleetslist.size(); i++){
				FleetDetail fleetItem = static_fleetslist.get(i);
				if(fleetItem != null)
				{
					if(fleetItem.name.equals(new_name)){
						result = fleetItem.id;
						break;
					}
				}
			}

			if(i>=static_fleetslist.size())
			{	
				for(i=0; i<static_removedfleets.size(); i++){
					FleetDetail fleetItem = static_removedfleets.get(i);
					if(fleetItem != null)
					{
						if(fleetItem.name.equals(new_name)){
							result = fleetItem.id;
							break;
						}
					}
				}
				
				// i reaching the size means the loop ran to the end without a break.
				if(i>=static_removedfleets.size())
				{	
					result = "";
				}
			}
		}
		
		return result;
	}
	//return "" or the id of the fleet using the name
	private String checkDynamicNameUsed(String new_name){
		// Same search as checkStaticNameUsed over the dynamic lists.
		String result = null;
		
		if(new_name != null){	
			int i = 0;
			for(i=0; i<dynamic_fleetslist.size(); i++){
				FleetDetail fleetItem = dynamic_fleetslist.get(i);
				if(fleetItem != null)
				{
					if(fleetItem.name.equals(new_name)){
						result = fleetItem.id;
						break;
					}
				}
			}
			
			if(i>=dynamic_fleetslist.size())
			{	
				for(i=0; i<dynamic_removedfleets.size(); i++){
					FleetDetail fleetItem = dynamic_removedfleets.get(i);
					if(fleetItem != null)
					{
						if(fleetItem.name.equals(new_name)){
							result = fleetItem.id;
							break;
						}
					}
				}
				
				if(i>=dynamic_removedfleets.size())
				{	
					result = "";
				}
			}
		}
		
		return result;
	}
	/**
	 * Updates ships in both kinds of list, then re-sorts every non-empty ship list and recounts
	 * its online ships. A null aisVec changes nothing.
	 */
	private void parseAISInfo(ArrayList<BlmAis> aisVec){
		if(aisVec != null){
			// loop all info list, and do the compare
			 int i = 0; 
			 for (i = 0; i < aisVec.size(); i++) {
				 BlmAis ais = aisVec.get(i);
				 
				// status
				 long t = ais.getTime();
				 // Converted from milliseconds to seconds; the comparison treats the AIS time as
				 // seconds. Example: an AIS time 1000 seconds old gives 1000 <= 2700, so status 1.
				 // A time of 0 gives status 3.
				 long cur_time = (new Date()).getTime();
				 cur_time = cur_time/1000;
				 int status; 
				 if ((cur_time-t) <= 2700)
					 status = 1; // online
				 else{
					 status = 2; // offline
					 if (t ==0)
						 status = 3; // never received info
				}
				// lon
				  double lon = ais.getLongitude();
				
				// lat
				  double lat = ais.getLatitude();
				
				 
				 int j,k;
				 // The AIS id is parsed as the MMSI; results with an id of 0 or below are skipped.
				 int id = Integer.parseInt(ais.getId());
				 if (id > 0) {
					 
					 // search static fleet list
					 for (j = 0; j < static_fleetslist.size(); j++) {
						 FleetDetail fleetItem = static_fleetslist.get(j);
						 ArrayList<ShipDetail> shipList = fleetItem.shipItems;
						 if (shipList != null) {
							 for (k = 0; k < shipList.size(); k++) {
								 ShipDetail shipItem = shipList.get(k);
								 // There is no break, so every ship with this MMSI in every fleet
								 // gets the update, including the same vessel listed in several
								 // fleets.
								 if (shipItem.mmsi == id) {
									 shipItem.status = status;
									 shipItem.lon = lon;
									 shipItem.lat = lat;
									 shipItem.ais = cloneBlmAis(ais);
								 }
							 }
						 }
					 }
						
					 
					 // search dynamic fleet list
					 for (j = 0; j < dynamic_fleetslist.size(); j++) {
						 FleetDetail fleetItem = dynamic_fleetslist.get(j);
						 ArrayList<ShipDetail> shipList = fleetItem.shipItems;
						 if (shipList != null) {
							 for (k = 0; k < shipList.size(); k++) {
								 ShipDetail shipItem = shipList.get(k);
								 if (shipItem.mmsi == id) {
									 shipItem.status = status;
									 shipItem.lon = lon;
									 shipItem.lat = lat;
									 shipItem.ais = cloneBlmAis(ais);
								 }
							 }
						 }
					 }
				 }
			 }

			 // Ship lists that are empty keep their old ship_online_count.
			 for(i=0; i<static_fleetslist.size(); i++){
				 FleetDetail fleetItem = static_fleetslist.get(i);
				//sort shipList by status
				 ArrayList<ShipDetail> shipList = fleetItem.shipItems;
				 if(shipList != null && !shipList.isEmpty())
				 {	
					 sortShipsByStatus(shipList);
					 fleetItem.ship_online_count = 0;
					 int m = 0;
					 for(m=0;m<shipList.size();m++)
					 {
						ShipDetail shipItem = shipList.get(m);
						if(shipItem != null && shipItem.status == 1)
							fleetItem.ship_online_count++;
					 }
				 }
			 }
			 for(i=0; i<dynamic_fleetslist.size(); i++){
				 FleetDetail fleetItem = dynamic_fleetslist.get(i);
				//sort shipList by status
				 ArrayList<ShipDetail> shipList = fleetItem.shipItems;
				 if(shipList != null && !shipList.isEmpty())
				 {	
					 sortShipsByStatus(shipList);
					 fleetItem.ship_online_count = 0;
					 int m = 0;
					 for(m=0;m<shipList.size();m++)
					 {
						ShipDetail shipItem = shipList.get(m);
						if(shipItem != null && shipItem.status == 1)
							fleetItem.ship_online_count++;
					 }
				 }
			 }
		}
	}
	
	/**
	 * Like refreshMyfleetView, but passes true as the second argument to both list builders.
	 */
	private void updateFleetView(){
		if (!LauncherActivity.isPhone){
			MainActivity.instance().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					MainActivity.instance().confStaticFleetsList(null,true);
					MainActivity.instance().confDynamicFleetsList(null,true);
				}
			});
		}
		else{
			PhoneMainActivity.instance().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					PhoneMainActivity.instance().confStaticFleetsList(null,true);
					PhoneMainActivity.instance().confDynamicFleetsList(null,true);
				}
			});
		}
	}
	
	/**
	 * Copies field by field into a new BlmAis through the setters, so the ship does not hold the
	 * instance from the caller's list. A null input returns null.
	 */
	private BlmAis cloneBlmAis(BlmAis aisItem){
		BlmAis aisInfo = null;
		if(aisItem != null){
			aisInfo = new BlmAis();
			aisInfo.setCallsign(aisItem.getCallsign());
			aisInfo.setCourse(aisItem.getCourse());
			aisInfo.setDestPort(aisItem.getDestPort());
			aisInfo.setDwt(aisItem.getDwt());
			aisInfo.setEta(aisItem.getEta());
			aisInfo.setFlag(aisItem.getFlag());
			aisInfo.setId(aisItem.getId());
			aisInfo.setImo(aisItem.getImo());
			aisInfo.setLatitude(aisItem.getLatitude());
			aisInfo.setLength(aisItem.getLength());
			aisInfo.setLongitude(aisItem.getLongitude());
			aisInfo.setName(aisItem.getName());
			aisInfo.setSpeed(aisItem.getSpeed());
			aisInfo.setSrcid(aisItem.getSrcid());
			aisInfo.setStatus(aisItem.getStatus());
			aisInfo.setStype(aisItem.getStype());
			aisInfo.setTime(aisItem.getTime());
			aisInfo.setType(aisItem.getType());
			aisInfo.setWidth(aisItem.getWidth());
			aisInfo.setX(aisItem.getX());
			aisInfo.setY(aisItem.getY());
		}
		return aisInfo;
	}
	
	/**
	 * Marks the fleet and all its ships with ts 1 and moves it from the active list to
	 * static_removedfleets. The break after the move keeps the loop from continuing over the
	 * shrunken list.
	 */
	private void deleteStaticFleet(String fleet_id){
		if(fleet_id != null){
			for(int i=0; i<static_fleetslist.size(); i++){
				FleetDetail fleet = static_fleetslist.get(i);
				if(fleet != null){
					if(fleet.id.equals(fleet_id)){
						fleet.ts = 1; //update ts
						ArrayList<ShipDetail> shipList = fleet.shipItems;
						if(shipList != null){
							for(int j=0; j<shipList.size(); j++){
								ShipDetail ship = shipList.get(j);
								if(ship != null)
									ship.ts = 1;
							}
						}
						static_fleetslist.remove(fleet);
						static_removedfleets.add(fleet);
						break;
					}
				}
			}
		}
	}
	
	private void deleteDynamicFleet(String fleet_id){
		if(fleet_id != null){
			for(int i=0; i<dynamic_fleetslist.size(); i++){
				FleetDetail fleet = dynamic_fleetslist.get(i);
				if(fleet != null){
					if(fleet.id.equals(fleet_id)){
						fleet.ts = 1; //update ts
						ArrayList<ShipDetail> shipList = fleet.shipItems;
						if(shipList != null){
							for(int j=0; j<shipList.size(); j++){
								ShipDetail ship = shipList.get(j);
								if(ship != null)
									ship.ts = 1;
							}
						}
						dynamic_fleetslist.remove(fleet);
						dynamic_removedfleets.add(fleet);
						break;
					}
				}
			}
		}
	}
	
	//remove ship
	public void deleteStaticFleetShip(String fleet_id, String ship_id){
		// remove ship from the fleet
		if(fleet_id != null && ship_id != null){
			// Only the first matching ship is removed, and the online count is lowered only when
			// that ship had status 1 and the count is above 0.
			for(int i=0; i<static_fleetslist.size(); i++){
				FleetDetail fleet = static_fleetslist.get(i);
				if(fleet != null){
					if(fleet.id.equals(fleet_id)){
						ArrayList<ShipDetail> shipList = fleet.shipItems;
						if(shipList != null){
							for(int j=0; j<shipList.size(); j++){
								ShipDetail ship = shipList.get(j);
								if(ship != null) {
									if (ship.id.equals(ship_id)) {
										ship.ts=1;
										// The break right after the removal avoids continuing the
										// index loop over the shortened list.
										shipList.remove(ship);
										if (ship.status==1 && fleet.ship_online_count>0) fleet.ship_online_count--;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
		
		/**
		 * Same removal as deleteStaticFleetShip, applied to dynamic_fleetslist.
		 */
		private void deleteDynamicFleetShip(String fleet_id, String ship_id){
			// remove ship from the fleet
			if(fleet_id != null && ship_id != null){
				for(int i=0; i<dynamic_fleetslist.size(); i++){
					FleetDetail fleet = dynamic_fleetslist.get(i);
					if(fleet != null){
						if(fleet.id.equals(fleet_id)){
							ArrayList<ShipDetail> shipList = fleet.shipItems;
							if(shipList != null){
								for(int j=0; j<shipList.size(); j++){
									ShipDetail ship = shipList.get(j);
									if(ship != null) {
										if (ship.id.equals(ship_id)) {
											ship.ts=1;
											shipList.remove(ship);
											if (ship.status==1 && fleet.ship_online_count>0) fleet.ship_online_count--;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
	}
	
	/**
	 * Renames the first active fleet with this id; removed fleets are not touched.
	 */
	private void renameStaticFleet(String fleet_id, String new_name){
		if(fleet_id != null && new_name != null){
			for(int i=0; i<static_fleetslist.size(); i++){
				FleetDetail fleet = static_fleetslist.get(i);
				if(fleet != null){
					if(fleet.id.equals(fleet_id)){
						fleet.name = new_name;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Same as renameStaticFleet, for the dynamic active list.
	 */
	private void renameDynamicFleet(String fleet_id, String new_name){
		if(fleet_id != null && new_name != null){
			for(int i=0; i<dynamic_fleetslist.size(); i++){
				FleetDetail fleet = dynamic_fleetslist.get(i);
				if(fleet != null){
					if(fleet.id.equals(fleet_id)){
						fleet.name = new_name;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Bubble sort in place. Each pass moves the element Compare ranks last to position m, and a
	 * pair is swapped whenever Compare returns false.
	 */
	private void sortShipsByStatus(ArrayList<ShipDetail> alist){
		if(alist != null && !alist.isEmpty()){
			ShipDetail ship_L, ship_R, ship_T;
			boolean is_compatible;
			int m, n;
			for(m=alist.size()-1; m>0; m--){
				for(n=0; n<m; n++){
					ship_L = alist.get(n);
					ship_R = alist.get(n+1);
					is_compatible = Compare(ship_L, ship_R);
					if(!is_compatible){
						// The element moved right is a fresh copy, so a reference held to the
						// original ShipDetail no longer points into the list after a swap.
						ship_T = copyItem(ship_L);
						alist.set(n, ship_R);
						alist.set(n+1, ship_T);
					}
				}
			}
		}
	}
	
	/**
	 * Shallow copy: the ais reference and the strings are shared with the source.
	 */
	private ShipDetail copyItem(ShipDetail ship){
		ShipDetail copy = null;
		if(ship != null){
			copy = new ShipDetail();
			
			copy.ais = ship.ais;
			copy.fleet_id = ship.fleet_id;
			copy.id = ship.id;
			copy.lat = ship.lat;
			copy.lon = ship.lon;
			copy.mmsi = ship.mmsi;
			copy.name = ship.name;
			copy.status = ship.status;
			copy.ts = ship.ts;
		}
		
		return copy;
	}
	

	/*
	 * Sort rules:
	 * 1. Ships are ordered by status: online, offline, not found
	 * 2. Ships with the same status are ordered alphabetically by name
	 */
	private boolean Compare(ShipDetail A, ShipDetail B){
		//status
		boolean result = true;
		
		// Returns true when A may stay before B. Positive statuses sort ascending and status 0 or
		// below goes last. Example: A=2, B=1 gives false, so they swap; A=0, B=1 gives false, so 0
		// moves after. Equal statuses compare names with String.compareTo, which is
		// case-sensitive.
		if(A.status < B.status){
			if(A.status <= 0)
				result = false;
		}
		else if (A.status == B.status){
			if(A.name.compareTo(B.name) > 0)
				result = false;
		}
		else if (B.status > 0){
			result = false;
		}
		
		return result;
	}

}
