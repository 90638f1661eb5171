/*
 * Declares fleet management: listing fleets and dynamic fleets, adding, renaming and deleting
 * fleets, and adding, moving and deleting ships within them. Edits return void, and integer result
 * codes are exposed separately by GetAddFleetRet and GetAddFleetShipRet.
 */
package com.renvibex.android.model.interfaces;

import com.renvibex.android.model.types.FleetsBaseInfo;

import java.util.ArrayList;

public interface BlmFleetAPI {

    /*
    * Set Fleet api begin
    **/
    public void ReqFleet();
    public ArrayList<FleetsBaseInfo> GetFleet();
    public int GetAddFleetRet();
    public void AddFleet(String fleetid, String fleetname);
    public void RenameFleet(String fleetid, String fleetname);
    public void DeleteFleet(String fleetid);
    public int GetAddFleetShipRet();
    public void MoveFleetShip(String fleetaid, String fleetbid, String shipid);
    public void DeleteFleetShip(String fleetid, String shipid, int mmsi, String shipname, String al);
    public void AddFleetShip(String fleetid, String shipid, int mmsi, String shipname, String al);
    public void ReqDynamicFleet();
    /**
     * Unlike the other request methods here, this one returns a String directly instead of void.
     */
    public String ReqShipFleet(String shipid);
    public ArrayList<FleetsBaseInfo> GetDynamicFleet();
    /*
    * Set Fleet api end
    **/

}
