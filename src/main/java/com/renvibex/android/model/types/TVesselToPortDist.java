/*
 * Holds an mmsi, a long blmeta and a double dist; Reset writes back the same empty string and
 * zeros the fields start with, so a reused object matches a new one.
 */
package com.renvibex.android.model.types;

public class TVesselToPortDist {
    public String mmsi = "";
    public long blmeta = 0L;
    public double dist = 0.0D;

    public void Reset()
    {
        mmsi = "";
        blmeta = 0L;
        dist = 0.0D;
    }

    public String getMmsi() {
        return mmsi;
    }
    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }
    public long getBlmeta() {
        return blmeta;
    }
    public void setBlmeta(long blmeta) {
        this.blmeta = blmeta;
    }
    public double getDist() {
        return dist;
    }
    public void setDist(double dist) {
        this.dist = dist;
    }
}
