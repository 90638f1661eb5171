/*
 * Fleet record whose constructor sets ts to 0, fleetid and fleetname to empty strings, and
 * m_shipList to a new empty list, so no field starts null.
 */
package com.renvibex.android.model.types;

import java.util.ArrayList;

public class FleetsBaseInfo {
    public int ts;
    public String fleetid;
    public String fleetname;
    public ArrayList<ShipBaseInfo> m_shipList;
    public FleetsBaseInfo(){
        ts = 0;
        fleetid = "";
        fleetname = "";
        m_shipList = new ArrayList<ShipBaseInfo>();
    }
}
