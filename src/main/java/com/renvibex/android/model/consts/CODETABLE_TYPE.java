/*
 * Enumerates code-table kinds, each carrying a fixed integer code from 21 to 31 that getValue
 * returns for callers that need the number.
 */
package com.renvibex.android.model.consts;

public enum CODETABLE_TYPE {
	T91_SVRTYPE			(21),
	T91_SHIPSTATUS		(22),
	T91_SHIPTYPE1		(23),
	T91_SHIPTYPE2		(24),
	T91_SHIPLIFT		(25),
	T91_SHIPMATERIAL	(26),
	T91_CURRENCY		(27),
	T81_PLAIN			(28),
	T81_MORSE			(29),
	T81_ZIP				(30),
	T81_WEATHER			(31)
	;
	
	private int nCode;
	private CODETABLE_TYPE(int _nCode)
	{
		nCode = _nCode;
	}
	
	public int getValue()
	{
		return nCode;
	}
}
