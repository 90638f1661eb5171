/*
 * Enumerates AIS statuses, each tied to a fixed integer code that getValue returns.
 */
package com.renvibex.android.model.consts;

public enum AIS_STATUS {
	AS_UNKNOWN			(0),
	AS_REALTIME			(1),
	AS_DISAPPEAR		(2),
	AS_NOTAPPEAR		(3),
	;
	
	private int nCode;
	private AIS_STATUS(int _nCode)
	{
		nCode = _nCode;
	}
	
	public int getValue()
	{
		return nCode;
	}
}
