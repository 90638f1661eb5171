package com.renvibex.android.model.types;

import java.util.ArrayList;

/**
 * A picture file list (reply 3587): eid, the file type ft ("s" ship, "p" port, "c" company)
 * and the file names.
 */
public class LogoNameObject {
	private int eid;
	/**
	 * ft is empty after clear, not null.
	 */
	private String ft;
	private ArrayList<String> files = new ArrayList<String>();

	/**
	 * Resets eid to 0, ft to empty and files to a new empty list.
	 */
	public void clear() {
		eid = 0;
		ft = "";
		// clear makes a new list, so a list taken earlier from getFiles keeps its entries.
		files = new ArrayList<String>();
	}

	public int getEid() {
		return eid;
	}

	public String getFt() {
		return ft;
	}

	public ArrayList<String> getFiles() {
		return files;
	}
}
