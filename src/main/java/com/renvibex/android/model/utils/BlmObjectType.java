package com.renvibex.android.model.utils;

/**
 * Kind of a map object; getValue returns the integer stored in BlmObject.type.
 */
public enum BlmObjectType {
	/**
	 * These codes are stored in BlmObject.type, so changing one changes what stored values mean.
	 */
	BLM_TYPE_AIS			(1),
	BLM_TYPE_TRACK_POINT	(2),
	;
	
	private int nCode;
	private BlmObjectType(int _nCode)
	{
		nCode = _nCode;
	}
	
	public int getValue()
	{
		return nCode;
	}
}
