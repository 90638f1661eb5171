/*
 * Enumerates the two satellite scopes, global and fleet, with integer codes 0 and 1.
 */
package com.renvibex.android.model.consts;

public enum SATELLITE_TYPE {
	SATELLITE_TYPE_GLOBAL(0),
	SATELLITE_TYPE_FLEET(1);
	
		
	private int nCode;
	private SATELLITE_TYPE(int _nCode)
	{
		nCode = _nCode;
	}
	
	public int getValue()
	{
		return nCode;
	}
}
