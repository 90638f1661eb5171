/*
 * Holds mmsi, distance and eta as Strings plus an int eid, all with no defaults.
 */
package com.renvibex.android.model.types;

public class ShipToPortDistInfo {
    public String mmsi;
    public String distance;
    public String eta;
    public int eid;
}
