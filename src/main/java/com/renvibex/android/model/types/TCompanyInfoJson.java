/*
 * Wraps an int eid, an int amount and a details list of TCompanyInfo, which stays null until
 * assigned.
 */
package com.renvibex.android.model.types;

import java.util.ArrayList;

public class TCompanyInfoJson {
    public int eid;
    public int amount;
    public ArrayList<TCompanyInfo> details;
}
