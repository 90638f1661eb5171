/*
 * Mutable holder of three int fields, with constructors for all three, for none, or for regionId
 * alone; fields not passed stay 0.
 */
package com.renvibex.android.model.types;

public class BlmRegion {
    public int regionId;
    public int lastupdate;
    public int timescope;
    public BlmRegion(int regionId, int lastupdate, int timescope) {
        this.regionId = regionId;
        this.lastupdate = lastupdate;
        this.timescope = timescope;
    }
    public BlmRegion(){

    }
    public BlmRegion(int regionId){
        this.regionId = regionId;
    }
}
