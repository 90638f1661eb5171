/*
 * Plain holder of twelve String fields describing a country, such as ISO codes, English and
 * Chinese names, currency, telephone code and time offset. The constructor blanks every field to
 * an empty string through ResetContent, so getters return "" rather than null until a setter
 * stores something else. No field is parsed or validated.
 */
package com.renvibex.android.model.types;

public class BlmDSCountry {

	private String iso3;
    private String iso2;
    private String isoNo;
    private String name_en;
    private String name_cn;
    private String fullname_en;
    private String fullname_cn;
    private String currencycode;
    private String telcode;
    private String lanabbr;
    private String GMTDeviation;
    private String TldCode;

    /**
     * Delegates to ResetContent so that no field starts as null.
     */
    public BlmDSCountry()
    {
        ResetContent();
    }

    /**
     * Package-private; calling it again blanks a reused instance, overwriting all twelve fields
     * with empty strings.
     */
    void ResetContent()
    {
        iso3="";
        iso2="";
        isoNo="";
        name_en="";
        name_cn="";
        fullname_en="";
        fullname_cn="";
        currencycode="";
        telcode="";
        lanabbr="";
        GMTDeviation="";
        TldCode="";
    }

    public String getIso3() {
        return iso3;
    }

    public void setIso3(String iso3) {
        this.iso3 = iso3;
    }

    public String getIso2() {
        return iso2;
    }

    public void setIso2(String iso2) {
        this.iso2 = iso2;
    }

    public String getIsoNo() {
        return isoNo;
    }

    public void setIsoNo(String isoNo) {
        this.isoNo = isoNo;
    }

    public String getName_en() {
        return name_en;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public String getName_cn() {
        return name_cn;
    }

    public void setName_cn(String name_cn) {
        this.name_cn = name_cn;
    }

    public String getFullname_en() {
        return fullname_en;
    }

    public void setFullname_en(String fullname_en) {
        this.fullname_en = fullname_en;
    }

    public String getFullname_cn() {
        return fullname_cn;
    }

    public void setFullname_cn(String fullname_cn) {
        this.fullname_cn = fullname_cn;
    }

    public String getCurrencycode() {
        return currencycode;
    }

    public void setCurrencycode(String currencycode) {
        this.currencycode = currencycode;
    }

    public String getTelcode() {
        return telcode;
    }

    public void setTelcode(String telcode) {
        this.telcode = telcode;
    }

    public String getLanabbr() {
        return lanabbr;
    }

    public void setLanabbr(String lanabbr) {
        this.lanabbr = lanabbr;
    }

    public String getGMTDeviation() {
        return GMTDeviation;
    }

    public void setGMTDeviation(String GMTDeviation) {
        this.GMTDeviation = GMTDeviation;
    }

    public String getTldCode() {
        return TldCode;
    }

    /**
     * Assigns without this because the parameter name differs from the field in case.
     */
    public void setTldCode(String tldCode) {
        TldCode = tldCode;
    }
}
