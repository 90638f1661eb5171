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
    public void ReqShipToPortDistnce(String mmsi, long startTime, double x, double y, String destportId, String destport);
    /**
     * Requests the live position of one ship by its MMSI; the result is read back
     * with GetShipRealtime.
     */
    public void ReqShipRealtime(int mmsi);
    public void ReqShipsRealtime(IntVector mmsi);
    /**
     * Requests a ship's track history; the points are read back with GetShipHistory.
     */
    public void ReqShipHistory(int mmsi, int start, int end);

    /**
     * 根据矩形范围请求一片区域内的船舶列表
     * @param xmin
     * @param ymin
     * @param xmax
     * @param ymax
     */
    public void ReqAreaRealtime(double xmin, double ymin, double xmax, double ymax);
    /**
     * Getters in this interface return whatever the matching Req call last produced, so call the
     * Req method first.
     */
    public BlmAis GetShipRealtime(int mmsi);
    public ArrayList<BlmAis> GetShipsRealtime();
    public ArrayList<BlmAis> GetShipHistory();
    public ArrayList<BlmAis> GetAreaRealtime(double xmin, double ymin, double xmax, double ymax);
    public TVesselToPortDist GetShipToPortDistnce();
    public TVesselAISStatus GetShipAisInfo();
    public void ReqShipAisInfo(String mmsi, Boolean bonlyshore);
    public void reqAisPrice(int pid);
    public int getAisPrice();
}
