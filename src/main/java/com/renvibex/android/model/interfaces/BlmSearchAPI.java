/*
 * Declares keyword searches for ports, ships and companies, each paired with a getter that returns
 * a list. Search history is kept per SEARCHOBJ_TYPE, and each history operation reports success as
 * a boolean.
 */
package com.renvibex.android.model.interfaces;

import com.renvibex.android.model.consts.SEARCHOBJ_TYPE;
import com.renvibex.android.model.types.BlmDSPort;
import com.renvibex.android.model.types.TCompanyInfo;
import com.renvibex.android.model.types.TShipInfo;

import java.util.ArrayList;

public interface BlmSearchAPI {

    public ArrayList<BlmDSPort> getSearchPort();
    public ArrayList<TShipInfo> getSearchShip();
    public ArrayList<TCompanyInfo> getSearchCompany();
    public void reqSearchPort(String keyword);
    public void reqSearchShip(String keyword);
    public void reqSearchCompany(String keyword);

    public boolean insertOrUpdOneHistory(SEARCHOBJ_TYPE type,String keyword);
    /**
     * Takes a caller-supplied list rather than returning one, so the boolean is its only return
     * value.
     */
    public boolean loadAllHistory(SEARCHOBJ_TYPE type, ArrayList<String> alist);
    public boolean deleteOneHistory(SEARCHOBJ_TYPE type, String keyword);
    public boolean deleteAllHistory(SEARCHOBJ_TYPE type);


}
