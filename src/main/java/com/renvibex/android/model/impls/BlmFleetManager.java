/*
 * Keeps client-side copies of the user's static and dynamic fleet lists and sends fleet and ship
 * management requests to Network as JSON-like text packets. The constructor registers callbacks
 * for commands 1056, 1057, 1058 and 1071. Replies to 1056 and 1071 rebuild the matching fleet
 * list, sort each fleet's ships and then notify the UIHandler registered under the same command.
 * Replies to 1057 and 1058 only store the server's eid code, which callers poll through
 * GetAddFleetRet and GetAddFleetShipRet. Sending methods return at once, so results exist only
 * after the matching callback has run, while ReqShipFleet answers from the cached static list
 * without sending anything.
 */
package com.renvibex.android.model.impls;

import com.renvibex.android.model.interfaces.BlmFleetAPI;
import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.model.types.FleetsBaseInfo;
import com.renvibex.android.model.types.ShipBaseInfo;
import com.renvibex.android.network.Network;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;

public class BlmFleetManager implements BlmFleetAPI {

	/**
	 * Created on the first instance() call; the constructor is public, and every construction
	 * calls RegisterHandler on Network again for the four commands.
	 */
	private static BlmFleetManager m_blmfleets = null;
	/**
	 * Cleared and refilled by each 1056 reply; GetFleet returns this same list object, so a caller
	 * holding it sees it emptied and refilled on the next reply.
	 */
	private ArrayList<FleetsBaseInfo> fleetsVector_static = new ArrayList<FleetsBaseInfo>();
	/**
	 * Filled from 1071 replies; unlike the static list it is left as it was when a reply carries
	 * an empty array.
	 */
	private ArrayList<FleetsBaseInfo> fleetsVector_dynamic = new ArrayList<FleetsBaseInfo>();
	/**
	 * MMSIs gathered from 1056 replies, only for ships whose own ts and whose fleet's ts are both
	 * 0.
	 */
	private ArrayList<Integer> MmsiVector_static = new ArrayList<Integer>();
	/**
	 * MMSIs from 1071 replies for every ship of a fleet whose ts is 0; the ship's own ts is not
	 * checked.
	 */
	private ArrayList<Integer> MmsiVector_dynamic = new ArrayList<Integer>();
	/**
	 * UI callbacks keyed by command number, one per command, so a second RegisterHandler for the
	 * same command replaces the first; only 1056 and 1071 are looked up here.
	 */
	private HashMap<Integer, UIHandler> mHandlerMap = new HashMap<Integer, UIHandler>();
	/**
	 * -1 means idle; a 1058 reply resets it to -1 only when it holds 1.
	 */
	private int cmd_type = -1;

	int fleettype = 0; // 0-> static, 1-> dyna
	private int history_mmsi = 0;

	int curr_page = 0;

	Boolean isHidden = false;
	/**
	 * Chooses the sort applied after each fleet reply: true sorts ships by status, false by name
	 * in the direction given by SortAscend.
	 */
	Boolean RunningOnPad = true;
	Boolean SortAscend = true;

	/**
	 * Both 1056 and 1071 go to fleetsInitPacketHandler, which tells them apart by the command
	 * number passed to process.
	 */
	public BlmFleetManager() {
		Network.GetInstance().RegisterHandler(
				1056, new CommonInterface() {
					@Override
					public void process(int mid, String pct) {
						fleetsInitPacketHandler(pct, mid);
					}
				});
		Network.GetInstance().RegisterHandler(
				1057, new CommonInterface() {

					@Override
					public void process(int mid, String pct) {
						fleetManagePacketHandler(pct, mid);
					}
				});
		Network.GetInstance().RegisterHandler(
				1058,
				new CommonInterface() {

					@Override
					public void process(int mid, String pct) {
						shipManagePacketHandler(pct, mid);
					}
				});
		Network.GetInstance().RegisterHandler(
				1071, new CommonInterface() {
					@Override
					public void process(int mid, String pct) {
						fleetsInitPacketHandler(pct, mid);
					}
				});

	}

	public static BlmFleetManager instance() {
		if (m_blmfleets == null) {
			m_blmfleets = new BlmFleetManager();
		}
		return m_blmfleets;
	}

	public void RegisterHandler(int cmd, UIHandler handler) {
		mHandlerMap.put(cmd, handler);
	}

	@Override
	public void ReqFleet() {
		// Nothing is sent when no user is logged in, so no 1056 reply arrives and the static list
		// keeps its old contents.
		Boolean islog = BlmUserManager.instance().IsLogin();
		if (islog) {
			String username = BlmUserManager.instance().getUsername();
			// jsonString quotes and escapes the value, e.g. ab"c becomes "ab\"c", while the keys
			// stay unquoted.
			String reqbuf = String.format("{username:%s}", jsonString(username));
			Network.GetInstance().SendPacket(
					1056, reqbuf);
		}
	}

	@Override
	public ArrayList<FleetsBaseInfo> GetFleet() {
		return fleetsVector_static;
	}

	// dynamic
	@Override
	public void ReqDynamicFleet() {
		// Sends an empty ci value; the answer arrives as command 1071.
		String reqbuf = String.format("{ci:\"\"}");
		Network.GetInstance().SendPacket(
				1071, reqbuf);
	}

	@Override
	public ArrayList<FleetsBaseInfo> GetDynamicFleet() {
		return fleetsVector_dynamic;
	}

	// fleet
	@Override
	public void AddFleet(String fleet_id, String name) {
		fleetsManager(fleet_id, name, 0);
	}

	/**
	 * type selects the operation: 0 adds, 2 deletes, 4 renames. The server reply is handled by
	 * _parseFleetManageReply, which records every reply as addFleetRet.
	 */
	private void fleetsManager(String fleet_id, String name, int type) {
		String reqbuf = String.format("{ci:%s,cn:%s,type:%d}", jsonString(fleet_id),
				jsonString(name), type);
		Network.GetInstance().SendPacket(
				1057, reqbuf);
	}

	/**
	 * Holds the eid of the latest 1057 reply whatever its type, add, delete or rename; stays -1
	 * until the first reply arrives.
	 */
	private int addFleetRet = -1;
	private int deleteFleetRet = -1;
	private int renameFleetRet = -1;

	@Override
	public int GetAddFleetRet() {
		return addFleetRet;
	}

	@Override
	public void DeleteFleet(String fleet_id) {
		fleetsManager(fleet_id, "", 2);
	}

	@Override
	public void RenameFleet(String fleet_id, String name) {
		fleetsManager(fleet_id, name, 4);
	}

	// ship
	@Override
	public void AddFleetShip(String fleet_id, String ship_id, int mmsi,
			String shipname, String al) {
		// Type 1 adds a ship; DeleteFleetShip sends the same packet with type 3.
		shipManage(fleet_id, ship_id, mmsi, shipname, al,
				1);
	}

	private void shipManage(String fleet_id, String ship_id, int mmsi,
			String shipname, String al, int type) {
		// mm is written as a bare number, every other value as a quoted JSON string.
		String reqbuf = String.format(
				"{ci:%s,si:%s,mm:%d,sn:%s,al:%s,type:%d}",
				jsonString(fleet_id), jsonString(ship_id), mmsi,
				jsonString(shipname), jsonString(al), type);
		Network.GetInstance().SendPacket(
				1058, reqbuf);
	}

	/**
	 * Set from the eid of each 1058 reply, whether it answers an add (type 1) or a delete (type
	 * 3); -1 until the first reply.
	 */
	private int addShipRet = -1;
	private int deleteShipRet = -1;
	private int getShipFleetRet = -1;

	@Override
	public int GetAddFleetShipRet() {
		return addShipRet;
	}

	@Override
	public void DeleteFleetShip(String fleet_id, String ship_id, int mmsi,
			String shipname, String al) {
		shipManage(fleet_id, ship_id, mmsi, shipname, al,
				3);
	}

	@Override
	public String ReqShipFleet(String ship_id) {
		return queryShipByID(ship_id);
	}

	/**
	 * Linear search of the cached static fleets for a ship whose shipid equals ship_id. Example:
	 * with fleet A holding s1 and s2 and fleet B holding s3, asking for s3 returns B's fleetid,
	 * and asking for s9 or null returns "".
	 */
	private String queryShipByID(String ship_id) {
		int eid = 0;
		String ci = "";
		ArrayList<ShipBaseInfo> shiplist = new ArrayList<ShipBaseInfo>();
		int length = fleetsVector_static.size();
		for (int i = 0; i < length; i++) {
			FleetsBaseInfo fbaseinfo = fleetsVector_static.get(i);
			ci = fbaseinfo.fleetid;
			shiplist = fbaseinfo.m_shipList;
			for (int j = 0; j < shiplist.size(); j++) {
				ShipBaseInfo shipinfo = shiplist.get(j);
				if (ship_id != null && ship_id.equals(shipinfo.shipid)) {
					eid = 1;
					break;
				}
			}
			// eid flags a match so the outer loop stops with ci still set to the fleet that holds
			// the ship.
			if (eid == 1)
				break;
		}

		// Without this reset ci would hold the id of the last fleet scanned.
		if (eid != 1) {
			ci = "";
		}
		return ci;
	}

	@Override
	public void MoveFleetShip(String ci1, String ci2, String si) {
		String reqbuf = String.format("{uid:%s,ci1:%s,ci2:%s,si:%s}", 
				jsonString(BlmUserManager.instance().getUsername()),jsonString(ci1),
				jsonString(ci2),jsonString(si));
		Network.GetInstance().SendPacket(
				1074, reqbuf);
	}

	// handler

	private void fleetsInitPacketHandler(String pct, int cmd) {
		// Any other command number is ignored.
		if (cmd == 1056) {
			_parseFleetsData(pct, 0);
		} else if (cmd == 1071) {
			_parseFleetsData(pct, 1);
		}
	}

	/**
	 * fleetype 0 fills the static list and MMSI vector, 1 the dynamic ones; the reply must be a
	 * JSON array, else getAsJsonArray throws before anything is cleared.
	 */
	private void _parseFleetsData(String data, int fleetype) {
		JsonParser parser = new JsonParser();

		JsonElement jsonEl = parser.parse(data);
		JsonArray jsonRoot = jsonEl.getAsJsonArray();
		if (jsonRoot != null) {
			// The static lists are cleared every time; the dynamic ones only when the reply has at
			// least one fleet, so an empty 1071 reply keeps the previous dynamic fleets yet still
			// runs the sort and UI notification below.
			if (fleetype == 0) {
				MmsiVector_static.clear();
				fleetsVector_static.clear();
			} else if (jsonRoot.size() > 0) {
				MmsiVector_dynamic.clear();
				fleetsVector_dynamic.clear();
			}
			final String FLEET_CN = "cn";
			final String FLEET_CI = "ci";
			final String FLEET_TS = "ts";
			final String FLEET_SHIPS = "shps";

			final String SHIP_SI = "si";
			final String SHIP_TS = "ts";
			final String SHIP_SN = "sn";
			final String SHIP_AL = "al";
			final String SHIP_MM = "mm";
			final String SHIP_ST = "st";

			for (int i = 0; i < jsonRoot.size(); i++) {
				FleetsBaseInfo fbaseinfo = new FleetsBaseInfo();
				JsonElement _jsEl = jsonRoot.get(i);
				JsonObject jsObj = _jsEl.getAsJsonObject();
				// Each fleet object needs cn, ci, ts and shps; Gson's get returns null for a
				// missing key and the chained call then throws, leaving the lists partly rebuilt
				// and no UI notified.
				fbaseinfo.fleetname = jsObj.get(FLEET_CN).getAsString();
				fbaseinfo.fleetid = jsObj.get(FLEET_CI).getAsString();
				fbaseinfo.ts = jsObj.get(FLEET_TS).getAsInt();
				JsonArray jsonShip = jsObj.get(FLEET_SHIPS).getAsJsonArray();
				
				if (null == jsonShip)
					return;

				for (int j = 0; j < jsonShip.size(); j++) {

					JsonObject jsShipInfo = jsonShip.get(j).getAsJsonObject();
					ShipBaseInfo sbaseinfo = new ShipBaseInfo();
					// Each ship object needs si, sn, mm, st, al and ts.
					sbaseinfo.shipid = jsShipInfo.get(SHIP_SI).getAsString();
					sbaseinfo.shipname = jsShipInfo.get(SHIP_SN).getAsString();
					sbaseinfo.mmsi = jsShipInfo.get(SHIP_MM).getAsInt();
					sbaseinfo.status = jsShipInfo.get(SHIP_ST).getAsInt();
					sbaseinfo.al = jsShipInfo.get(SHIP_AL).getAsString();
					sbaseinfo.ts = jsShipInfo.get(SHIP_TS).getAsInt();
					fbaseinfo.m_shipList.add(sbaseinfo);
					// Example: a static fleet with ts 0 holding ships with ts 0 and ts 5 records
					// one MMSI, while the same fleet in a dynamic reply records both.
					if (fbaseinfo.ts == 0) {
						if (fleetype == 0) {
							if (sbaseinfo.ts == 0) {
								MmsiVector_static.add(sbaseinfo.mmsi);
							}

						} else {
							MmsiVector_dynamic.add(sbaseinfo.mmsi);
						}
					}

				}

				if (fleetype == 0) {
					fleetsVector_static.add(fbaseinfo);
				} else {
					fleetsVector_dynamic.add(fbaseinfo);
				}
			}

		}
		// Each fleet's ship list is sorted in place; an empty list gives right = -1, so the sort
		// returns at once.
		if (fleetype == 0) {

			int length = fleetsVector_static.size();
			for (int k = 0; k < length; k++) {
				FleetsBaseInfo fbaseinfo = fleetsVector_static.get(k);
				ArrayList<ShipBaseInfo> shiplist = fbaseinfo.m_shipList;

				if (RunningOnPad) {
					sortShipByStatus(shiplist, 0, shiplist.size() - 1);
				} else {
					sortShipByName(shiplist, 0, shiplist.size() - 1, SortAscend);
				}
			}

		} else {
			int length = fleetsVector_dynamic.size();
			for (int k = 0; k < length; k++) {
				FleetsBaseInfo fbaseinfo = fleetsVector_dynamic.get(k);
				ArrayList<ShipBaseInfo> shiplist = fbaseinfo.m_shipList;

				if (RunningOnPad) {
					sortShipByStatus(shiplist, 0, shiplist.size() - 1);
				} else {
					sortShipByName(shiplist, 0, shiplist.size() - 1, SortAscend);
				}
			}
		}

		// The UI callback registered under the same command is called with 0; nothing happens when
		// none is registered.
		if (fleetype == 0) {
			UIHandler _uihandler = mHandlerMap
					.get(1056);
			if (_uihandler != null) {
				_uihandler.process(1056, 0);
			}
		} else {
			UIHandler _uihandler = mHandlerMap
					.get(1071);
			if (_uihandler != null) {
				_uihandler.process(1071, 0);
			}
		}

	}

	/**
	 * In-place quicksort of shiplist[left..right] that takes the leftmost ship as pivot and keeps
	 * a hole: ships are moved into it alternately from the right and the left until i meets j,
	 * where the pivot is placed. The order of ships that compare equal is not kept.
	 */
	static void sortShipByStatus(ArrayList<ShipBaseInfo> shiplist, int left,
			int right) {
		if (left < right) {
			int i = left, j = right;
			ShipBaseInfo ship = shiplist.get(left);
			// ship_L and ship_R cache the elements at i and j and are reloaded after every index
			// move.
			ShipBaseInfo ship_L = shiplist.get(i);
			ShipBaseInfo ship_R = shiplist.get(j);

			while (i < j) {
				while (i < j && compShipByStatus(ship, ship_R)) {
					j--;
					ship_R = shiplist.get(j);
				}
				if (i < j) {
					shiplist.set(i, shiplist.get(j));
					i++;
					ship_L = shiplist.get(i);
				}
				while (i < j && compShipByStatus(ship_L, ship)) {
					i++;
					ship_L = shiplist.get(i);
				}
				if (i < j) {
					shiplist.set(j, shiplist.get(i));
					j--;
					ship_R = shiplist.get(j);
				}
			}

			shiplist.set(i, ship);
			sortShipByStatus(shiplist, left, i - 1);
			sortShipByStatus(shiplist, i + 1, right);
		}

	}

	// True -- shipA < shipB
	static Boolean compShipByStatus(ShipBaseInfo shipA, ShipBaseInfo shipB) {
		if (shipA.status < shipB.status) {
			return (shipA.status > 0) ? true : false;
		} else if (shipA.status == shipB.status) {
			return (shipA.shipname.compareTo(shipB.shipname) < 0) ? true
					: false;
		} else {
			return (shipB.status > 0) ? false : true;
		}

	}

	/**
	 * Same hole-filling quicksort as sortShipByStatus, ordered by compShipByName.
	 */
	static void sortShipByName(ArrayList<ShipBaseInfo> shiplist, int left,
			int right, Boolean ascend) {
		if (left < right) {
			int i = left, j = right;
			ShipBaseInfo ship = shiplist.get(left);
			ShipBaseInfo ship_L = shiplist.get(i);
			ShipBaseInfo ship_R = shiplist.get(j);

			while (i < j) {
				while (i < j && compShipByName(ship, ship_R, ascend)) {
					j--;
					ship_R = shiplist.get(j);
				}
				if (i < j) {
					shiplist.set(i, shiplist.get(j));
					i++;
					ship_L = shiplist.get(i);
				}
				while (i < j && compShipByName(ship_L, ship, ascend)) {
					i++;
					ship_L = shiplist.get(i);
				}
				if (i < j) {
					shiplist.set(j, shiplist.get(i));
					j--;
					ship_R = shiplist.get(j);
				}
			}

			shiplist.set(i, ship);

			sortShipByName(shiplist, left, i - 1, ascend);
			sortShipByName(shiplist, i + 1, right, ascend);
		}

	}

	/**
	 * Strict comparison through String.compareTo, which compares UTF-16 code units with case
	 * counted, so "Zeta" sorts before "alpha"; ascend false reverses the order and equal names
	 * return false.
	 */
	static Boolean compShipByName(ShipBaseInfo shipA, ShipBaseInfo shipB,
			Boolean ascend) {
		if (ascend) {
			return (shipA.shipname.compareTo(shipB.shipname) < 0) ? true
					: false;
		} else {
			return (shipA.shipname.compareTo(shipB.shipname) > 0) ? true
					: false;
		}

	}

	private void shipManagePacketHandler(String pct, int cmd) {
		_parseShipManageReply(pct);
	}

	private void _parseShipManageReply(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = parser.parse(data);
		// A reply that is not a JSON object makes getAsJsonObject throw, so neither addShipRet nor
		// cmd_type changes.
		JsonObject js = jsonEl.getAsJsonObject();
		if (js != null) {
			final String ERROR_CODE = "eid";
			int ncode = js.get(ERROR_CODE).getAsInt();
			addShipRet = ncode;
		}

		// Only the value 1 is cleared; any other cmd_type survives the reply.
		if (getCmd_type() == 1) {
			setCmd_type(-1);
		}

	}

	private void fleetManagePacketHandler(String pct, int cmd) {

		_parseFleetManageReply(pct);
	}

	private void _parseFleetManageReply(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = parser.parse(data);
		JsonObject js = jsonEl.getAsJsonObject();
		if (js != null) {
			final String ERROR_CODE = "eid";
			int ncode = js.get(ERROR_CODE).getAsInt();
			addFleetRet = ncode;
		}
	}

	/**
	 * String.valueOf turns null into the text null, so a null argument is sent as the quoted
	 * string "null"; Gson escapes quotes, backslashes and control characters in other values.
	 */
	private static String jsonString(String value) {
		return new JsonPrimitive(String.valueOf(value)).toString();
	}

	public int getCmd_type() {
		return cmd_type;
	}

	public void setCmd_type(int cmd_type) {
		this.cmd_type = cmd_type;
	}
}
