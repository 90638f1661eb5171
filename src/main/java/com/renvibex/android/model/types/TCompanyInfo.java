/*
 * Mutable record of one company: text fields, a latitude and longitude pair and two String lists,
 * reachable through public fields and get/set pairs. clear resets every scalar to an empty string
 * or zero and empties both lists in place, so one object can be reused between loads. getIso and
 * setIso read and write the field iso3.
 */
package com.renvibex.android.model.types;

import java.util.ArrayList;

public class TCompanyInfo {
    public String id;
    public String name;
    public String iso3;

    public String m_szTel;
    public String m_szFax;
    public String m_szEmail;
    public String m_szWeb;
    public String addr;
    public String m_szDetail;
    public String m_szLogoPath;
    /**
     * Unlike the other fields these two are package-private, so code outside this package reaches
     * them only through getM_fLat, setM_fLat, getM_fLong and setM_fLong.
     */
    double m_fLat;
    double m_fLong;

    /**
     * Both lists start empty; a setter or a reply may replace them.
     */
    public ArrayList<String> svrtypes = new ArrayList<String>();
    public ArrayList<String> svrports = new ArrayList<String>();
    
    /**
     * Scalars get empty strings or 0, while the two lists are emptied in place rather than
     * replaced, so each list field must be non-null when this runs.
     */
    public void clear()
    {
    	id = "";
    	name = "";
    	iso3 = "";
    	m_szTel = "";
    	m_szFax = "";
    	m_szEmail = "";
    	m_szWeb = "";
    	addr = "";
    	m_szDetail = "";
    	m_szLogoPath = "";
    	m_fLat = 0;
    	m_fLong = 0;
    	svrtypes.clear();
    	svrports.clear();
    	
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIso() {
        return iso3;
    }

    public void setIso(String iso3) {
        this.iso3 = iso3;
    }

    public String getM_szTel() {
        return m_szTel;
    }

    public void setM_szTel(String m_szTel) {
        this.m_szTel = m_szTel;
    }

    public String getM_szFax() {
        return m_szFax;
    }

    public void setM_szFax(String m_szFax) {
        this.m_szFax = m_szFax;
    }

    public String getM_szEmail() {
        return m_szEmail;
    }

    public void setM_szEmail(String m_szEmail) {
        this.m_szEmail = m_szEmail;
    }

    public String getM_szWeb() {
        return m_szWeb;
    }

    public void setM_szWeb(String m_szWeb) {
        this.m_szWeb = m_szWeb;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getM_szDetail() {
        return m_szDetail;
    }

    public void setM_szDetail(String m_szDetail) {
        this.m_szDetail = m_szDetail;
    }

    public String getM_szLogoPath() {
        return m_szLogoPath;
    }

    public void setM_szLogoPath(String m_szLogoPath) {
        this.m_szLogoPath = m_szLogoPath;
    }

    public double getM_fLat() {
        return m_fLat;
    }

    public void setM_fLat(double m_fLat) {
        this.m_fLat = m_fLat;
    }

    public double getM_fLong() {
        return m_fLong;
    }

    public void setM_fLong(double m_fLong) {
        this.m_fLong = m_fLong;
    }

    public ArrayList<String> getSvrtypes() {
        return svrtypes;
    }

    /**
     * Stores the caller's list itself, so a later clear empties that same list for every other
     * holder of it; setSvrports works the same way.
     */
    public void setSvrtypes(ArrayList<String> svrtypes) {
        this.svrtypes = svrtypes;
    }

    public ArrayList<String> getSvrports() {
        return svrports;
    }

    public void setSvrports(ArrayList<String> svrports) {
        this.svrports = svrports;
    }

}
