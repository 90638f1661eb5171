/*
 * Public-field holder: lon starts at 181, lat at 91, the ints at 0, shipid and shipname as empty
 * strings, and al as null.
 */
package com.renvibex.android.model.types;

public class ShipBaseInfo {

    public double lon = 181;
    public double lat = 91;
    public int mmsi = 0;
    public int status = 0;
    public int ts = 0;
    public String shipid = "";
    public String shipname = "";
    public String al;
}
