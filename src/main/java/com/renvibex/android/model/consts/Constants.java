/*
 * Holds shared constants: reply field names, result codes, and module (MID) and service (SID) ids.
 * Other classes combine an MID and an SID into one message id as (MID << 8) | SID, which is both
 * the network packet id and the key for callback maps.
 */
package com.renvibex.android.model.consts;

public class Constants {

	public static final String DEFAULT_STRING = "";
	
	/**
	 * Field names for a reply's result code and message; the parsed reply objects expose the code
	 * through getEid.
	 */
	public static final String MSG_CODEKEY = "eid";
	public static final String MSG_DESKEY = "emsg";
	
	public static final int MSG_INVALID = 1;
	/**
	 * Reported by BlmCompanyImpl, BlmPortImpl and BlmUserManager when a reply cannot be parsed.
	 */
	public static final int MSG_PARSEERROR = 1000;
	/**
	 * The parsers report 0 when a reply parsed and carried no positive eid.
	 */
	public static final int MSG_SUCC = 0;
	public static final int MSG_FAIL = 2;
	public static final int MSG_DBEXCEPTION = 3;

	/**
	 * SID values repeat across modules (1, 6), so they are distinct only once combined with their
	 * MID. For example, company base info is (12<<8)|0 = 3072 and company service ports is
	 * (12<<8)|1 = 3073.
	 */
	public static final int SID_SHIPSEARCH = 1;
	public static final int SID_COMPANYBASEINFO = 0;
	public static final int SID_COMPANYSERVICEPORT = 1;
	
	public static final int SID_LISTFILE = 3;
	public static final int SID_AIS = 4;
	public static final int SID_SHIPAISINFO = 6;
	public static final int SID_SEARCHCOMPANY = 6;
	public static final int SID_SHIPTOPORTDISTANCEINFO = 8;
	public static final int SID_SHIPIDBYMMSI = 9;
	
	
	public static final int SID_SHIPBASEINFO =11;
	
	public static final int SID_SHIPCOMPANYINFO = 14;	
	public static final int SID_SHIPCOMMUNICATIONINFO = 15;
	public static final int SID_PORTBASEINFO = 16;
	
	public static final int SID_PORTWEATHER = 241;
	public static final int SID_PORTSEARCH = 242;
	public static final int SID_PORTVHF = 19;
	
	public static final int SID_INIT_FLEETS = 32;
	public static final int SID_MANAGE_FLEETS = 33;
	public static final int SID_MANAGE_SHIP = 34;
	
	public static final int MID_SHIP = 1;
	public static final int MID_AIS = 1;
	public static final int MID_COMPANY = 12;
	public static final int MID_INIT_FLEETS = 4;
	public static final int MID_PORT = 6;
	public static final int MID_FILE = 14;
	
	/**
	 * Negative result codes for file-list replies; BlmCompanyImpl reports CompanyFile (-30) for a
	 * logo list whose ft is "c".
	 */
	public static final int ShipFile = -10;
	public static final int PortFile = -20;
	public static final int CompanyFile = -30;
}
