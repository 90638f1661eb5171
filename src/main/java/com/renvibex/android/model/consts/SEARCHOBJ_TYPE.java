/*
 * Enumerates searchable object kinds (ship, port, company), mapped to codes 0, 1 and 2 through
 * getValue.
 */
package com.renvibex.android.model.consts;

public enum SEARCHOBJ_TYPE {
	SEARCHOBJ_SHIP				(0),
	SEARCHOBJ_PORT				(1),
	SEARCHOBJ_COMPANY		(2),
	;
	
	private int nCode;
	private SEARCHOBJ_TYPE(int _nCode)
	{
		nCode = _nCode;
	}
	
	public int getValue()
	{
		return nCode;
	}
}
