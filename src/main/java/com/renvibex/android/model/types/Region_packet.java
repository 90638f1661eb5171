/*
 * Public-field holder: an int eid plus four String fields, including ships.
 */
package com.renvibex.android.model.types;

public class Region_packet {
    public int eid;
    public String regionid;
    public String lastupdate;
    public String timescope;
    public String ships;
}
