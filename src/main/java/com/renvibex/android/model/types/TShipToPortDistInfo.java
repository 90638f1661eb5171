/*
 * Numeric counterpart of ShipToPortDistInfo: eta is a long and distance a double.
 */
package com.renvibex.android.model.types;

public class TShipToPortDistInfo {
    public String mmsi;
    public long eta;
    public double distance;
    public int eid = -1;

    /**
     * Resets mmsi, eta and distance but leaves eid, which starts at -1, as it is.
     */
    public void clear() {
        mmsi = "";
        eta = 0;
        distance = 0;
    }
}
