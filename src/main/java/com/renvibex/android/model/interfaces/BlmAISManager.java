package com.renvibex.android.model.interfaces;

import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.TVesselAISStatus;
import com.renvibex.android.model.types.TVesselToPortDist;
import com.renvibex.android.model.utils.IntVector;

import java.util.ArrayList;

/**
 * AIS 相关接口
 */

public interface BlmAISManager{

    /* AIS */
    public void ReqShipToPortDistnce(String shipId, long tt, double dlat, double dlon, String strPortId, String strPortName);
    /**
     * Requests the live position of one ship by its numeric source id; the result is read back
     * with GetShipRealtime.
     */
    public void ReqShipRealtime(int srcid);
    public void ReqShipsRealtime(IntVector vt);
    /**
     * Requests a ship's track history; the points are read back with GetShipHistory.
     */
    public void ReqShipHistory(int m, int n, int nts);

    /**
     * 根据矩形范围请求一片区域内的船舶列表
     * @param lflat
     * @param lflon
     * @param rtlat
     * @param rtlon
     */
    public void ReqAreaRealtime(double lflat, double lflon, double rtlat, double rtlon);
    /**
     * Getters in this interface return whatever the matching Req call last produced, so call the
     * Req method first.
     */
    public BlmAis GetShipRealtime(int id);
    public ArrayList<BlmAis> GetShipsRealtime();
    public ArrayList<BlmAis> GetShipHistory();
    public ArrayList<BlmAis> GetAreaRealtime(double lflat, double lflon, double rtlat, double rtlon);
    public TVesselToPortDist GetShipToPortDistnce();
    public TVesselAISStatus GetShipAisInfo();
    public void ReqShipAisInfo(String eid, Boolean beta);
    public void reqAisPrice(int pid);
    public int getAisPrice();
}
