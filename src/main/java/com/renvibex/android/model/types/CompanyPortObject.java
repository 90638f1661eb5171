package com.renvibex.android.model.types;

import java.util.ArrayList;

/**
 * The ports a company serves (reply 3073): eid and the port names in pts.
 */
public class CompanyPortObject {
	private int eid;
	private ArrayList<String> pts = new ArrayList<String>();

	/**
	 * Resets eid to 0 and pts to a new empty list.
	 */
	public void clear() {
		eid = 0;
		// clear makes a new list, so a list taken earlier from getPts is left as it was.
		pts = new ArrayList<String>();
	}

	public int getEid() {
		return eid;
	}

	public ArrayList<String> getPts() {
		return pts;
	}
}
