/*
 * Mutable record of one engine entry: model and builder text, an int number, two double power
 * fields and four text measurements, each behind a get/set pair.
 */
package com.renvibex.android.model.types;

public class TShipEngineDetail {

    /**
     * Fields are package-private, so classes in this package can bypass the accessors; numbers
     * default to 0 and Strings to null.
     */
    String model;// 发动机型号
    String builder;// 厂商
    int number;// 台数
    double pwKW;// 单机功率(KW)
    double pwHP;// 单机功率(HP)
    String cylinders;// 缸数
    String RPM;// 转速
    String stroke;// 行程
    String bore;// 缸径

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBuilder() {
        return builder;
    }

    public void setBuilder(String builder) {
        this.builder = builder;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getCylinders() {
        return cylinders;
    }

    public void setCylinders(String cylinders) {
        this.cylinders = cylinders;
    }

    public String getRPM() {
        return RPM;
    }

    /**
     * The parameter rPM differs from the field RPM only in case, so the plain assignment writes
     * the field without needing this.
     */
    public void setRPM(String rPM) {
        RPM = rPM;
    }

    public String getStroke() {
        return stroke;
    }

    public void setStroke(String stroke) {
        this.stroke = stroke;
    }

    public String getBore() {
        return bore;
    }

    public void setBore(String bore) {
        this.bore = bore;
    }

    public double getPwKW() {
        return pwKW;
    }

    public void setPwKW(double pwKW) {
        this.pwKW = pwKW;
    }

    public double getPwHP() {
        return pwHP;
    }

    public void setPwHP(double pwHP) {
        this.pwHP = pwHP;
    }

}
