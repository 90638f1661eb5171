/*
 * Mutable snapshot of one vessel's status, holding the position as doubles and the time, speeds,
 * headings and eta as numbers rather than text. Most fields are public and also have get/set
 * pairs; mmsi alone is package-private. Reset returns the identity, position, time, motion and
 * srcid fields to their starting values for reuse, but not the route and type fields.
 */
package com.renvibex.android.model.types;

public class TVesselAISStatus {

    /**
     * Package-private, so code outside this package reads and writes it only through getMmsi and
     * setMmsi.
     */
    String mmsi = "";//用户识别码
    public String shipname = "";//船名
    public String imo = "";//船舶IMO编号
    public String callsign = "";//呼号
    /**
     * Both start at 361 and Reset writes 361 back, so a fresh object and a reset one hold the same
     * coordinates.
     */
    public double x = 361;//经度
    public double y = 361;//纬度
    public long time = 0;//瞬时位置更新时间
    /**
     * nav_status, ship_type, dest, from and the two port ids start null; rot has no initializer
     * and so starts at 0.
     */
    public String nav_status;//航行状态
    public int rot;//转向速率
    public int sog = 0;//船速
    public int cog = 0;//对地航向
    public int true_head = 0;//真航向
    public String ship_type;//船舶类型
    public String dest;//目的地
    public String destportid;//根据目的地查询的港口ID
    public String from;//始发地
    public String fromportid;//根据始发地查询的港口ID
    public long eta = 0;//预计到达时间
    /**
     * Starts at -1, and Reset sets it back to -1, while every other int here starts at 0.
     */
    public int srcid = -1;//数据来源标识

    /**
     * Leaves nav_status, rot, ship_type, dest, destportid, from, fromportid and eta untouched, so
     * a reused object keeps its last route and type values until they are set again.
     */
    public void Reset()
    {
        shipname = "";
        imo = "";
        callsign = "";
        mmsi = "";
        time = 0;
        sog = 0;
        cog = 0;
        true_head = 0;
        srcid = -1;
        x = 361;
        y = 361;
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getNav_status() {
        return nav_status;
    }

    public void setNav_status(String nav_status) {
        this.nav_status = nav_status;
    }

    public int getRot() {
        return rot;
    }

    public void setRot(int rot) {
        this.rot = rot;
    }

    public int getSog() {
        return sog;
    }

    public void setSog(int sog) {
        this.sog = sog;
    }

    public int getCog() {
        return cog;
    }

    public void setCog(int cog) {
        this.cog = cog;
    }

    public int getTrue_head() {
        return true_head;
    }

    public void setTrue_head(int true_head) {
        this.true_head = true_head;
    }

    public String getShip_type() {
        return ship_type;
    }

    public void setShip_type(String ship_type) {
        this.ship_type = ship_type;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getDestportid() {
        return destportid;
    }

    public void setDestportid(String destportid) {
        this.destportid = destportid;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromportid() {
        return fromportid;
    }

    public void setFromportid(String fromportid) {
        this.fromportid = fromportid;
    }

    public long getEta() {
        return eta;
    }

    public void setEta(long eta) {
        this.eta = eta;
    }

    public int getSrcid() {
        return srcid;
    }

    public void setSrcid(int srcid) {
        this.srcid = srcid;
    }

    public String getShipname() {
        return shipname;
    }

    public void setShipname(String shipname) {
        this.shipname = shipname;
    }

    public String getImo() {
        return imo;
    }

    public void setImo(String imo) {
        this.imo = imo;
    }

    public String getCallsign() {
        return callsign;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

}
