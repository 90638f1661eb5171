/*
 * Declares ship lookups by ship id or MMSI: communication details, companies, picture names, base
 * info and distance to a port. Every req method returns void, and the data is exposed only through
 * the get methods.
 */
package com.renvibex.android.model.interfaces;

import com.renvibex.android.model.types.TShipBaseInfo;
import com.renvibex.android.model.types.TShipCommuInfo;
import com.renvibex.android.model.types.TShipCompanyInfo;
import com.renvibex.android.model.types.TShipToPortDistInfo;

import java.util.ArrayList;

public interface BlmShipAPI {

    /*
    * Set MyShip api begin
    **/
    public void reqShipCommunication(String shipid);
    /**
     * Takes the MMSI as a String, while the realtime requests in BlmAISManager take an int.
     */
    public void reqShipIdByMMSI(String mmsi);
    public String getShipIdByMMSI();
    public void reqShipByID(String shipid);
    public void reqShipCompanys(String shipid);
    public void reqShipPicNamesInfo(String shipid);
    public void reqShipBaseInfo(String shipid);
    public TShipBaseInfo getShipBaseInfo();
    public TShipCompanyInfo getShipCompanys();
    public ArrayList<String> getShipPicNamesInfo();
    public TShipCommuInfo getShipCommunication();
    /**
     * Takes the same parameters as BlmAISManager.ReqShipToPortDistnce, but the getter here returns
     * TShipToPortDistInfo rather than TVesselToPortDist.
     */
    public void reqShipToPortDistnce(String mmsi, long startTime, double x, double y, String destportId, String destport);
    public TShipToPortDistInfo getShipToPortDistnce();
    /*
   * Set MyShip api end
   **/

}
