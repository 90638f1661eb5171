/*
 * Plain holder of public fields: one int eid and fourteen Strings, so positions, times and speeds
 * stay text here, unlike the numbers in TVesselAISStatus.
 */
package com.renvibex.android.model.types;

public class ShipAisInfo {
    public int eid;
    public String srcid;
    public String nav_status;
    public String x;
    public String y;
    public String sog;
    public String cog;
    public String true_head;
    public String time;
    public String from;
    public String dest;
    public String ship_type;
    public String eta;
    public String fromportid;
    public String destportid;
}
