package com.renvibex.android.model.types;

/**
 * One key/value row of a code table.
 */
public class BlmDSKeyVal {
	/**
	 * Both start null and stay null until the setters are called.
	 */
	private String keyStr;
	private String valueStr;

	public void setKeyStr(String keyStr) {
		this.keyStr = keyStr;
	}

	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}
}
