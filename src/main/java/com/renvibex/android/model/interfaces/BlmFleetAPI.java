package com.renvibex.android.model.interfaces;

import com.renvibex.android.model.types.FleetsBaseInfo;

import java.util.ArrayList;

public interface BlmFleetAPI {

    /*
    * Set Fleet api begin
    **/
    public void ReqFleet();
    /**
     * Returns the fleet list loaded by ReqFleet; call ReqFleet first.
     */
    public ArrayList<FleetsBaseInfo> GetFleet();
    public int GetAddFleetRet();
    public void AddFleet(String userid, String fleetname);
    public void RenameFleet(String userid, String fleetname);
    public void DeleteFleet(String fleetid);
    public int GetAddFleetShipRet();
    public void MoveFleetShip(String fleetaid, String fleetbid, String shipid);
    /**
     * Takes the same arguments as AddFleetShip, so one ship can be added and removed with the same
     * values.
     */
    public void DeleteFleetShip(String userid, String fleetid, int level, String shipid, String privateShipId);
    public void AddFleetShip(String userid, String fleetid, int level, String shipid, String privateShipId);
    /**
     * Requests the dynamic fleet, which is read back separately through GetDynamicFleet.
     */
    public void ReqDynamicFleet();
    public String ReqShipFleet(String shipid);
    public ArrayList<FleetsBaseInfo> GetDynamicFleet();
    /*
    * Set Fleet api end
    **/

}
