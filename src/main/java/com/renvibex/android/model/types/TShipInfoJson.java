/*
 * Wraps an int eid, an int amount and a details list of TShipInfo, null until assigned.
 */
package com.renvibex.android.model.types;

import java.util.ArrayList;

public class TShipInfoJson {
	
	public int eid;
	public int amount;
	public ArrayList<TShipInfo> details;
}
