package com.renvibex.android.model.types;

/**
 * One communication entry of a ship: number, system type and use.
 */
public class TShipOneCommuInfo {
	public String number;
	/**
	 * The capitalised names stay as written, because renaming them also changes the getter names
	 * and any key matched by name.
	 */
	public String System_type;
	public String Use_type;

	public String getNumber() {
		return number;
	}

	public String getSystem_type() {
		return System_type;
	}

	public String getUse_type() {
		return Use_type;
	}
}
