/*
 * Integer command codes for requests the client sends to the server, grouped by what they query or
 * manage: connection and login, ports, companies, ships, AIS data, users and fleets, and file,
 * update, order and price items. The class is final and holds only static constants.
 */
package com.sytaro.msa_shpg_android.tools;

public final class MTST {
	
	//登陆服务
	public final static int LoginCMD = 3;
	
	//CMD,连接服务
	public final static int connCMD =1;
	
	/**
	 * Every code in this class is distinct, so each value names one command; a new code must not
	 * reuse an existing number.
	 */
	public final static int disconnCMD = 255;
	
	//查询端口
	public final static int PORTBASEINFO = 1552;
	
	public final static int PORTVHFINFO = 1555;
	
	public final static int PORTWEATHERINFO = 1777;
	
	public final static int PORTSEARCH = 1778;
	
	//根据条件检索公司信息
	public final static int SEARCHCOMPANY = 3078;	
	
	//查询公司基本信息
	public final static int COMPANYBASEINFO = 3072;	
	
	public final static int COMPANYSERVICEPORT = 3073;
	
	//一次请求单个船舶的AIS
	public static final int ONESHIPAIS = 20738;
	
	//取一次请求区域内的AISCount
	public final static int MSAREGIONSAISCOUNT = 20744;
	
	//取一次请求区域内的Class A的AIS
	public final static int MSAREGIONAIS = 20745;
	
	//按船舶名称搜索
	public final static int SHIPSEARCH = 257;	
	
	public final static int SHIPCOMPANYINFO = 259;
	
	public final static int SHIPTOPORTDISTANCEINFO = 264;
	
	public final static int SHIPIDBYMMSI = 265;
	
	public final static int SHIPBASEINFO = 267;
	
	public final static int SHIPCOMMUNICATIONINFO = 271;
	
	public final static int ONESHIPTRACK = 337;
	
	/**
	 * SHIPAISINFO and ONESHIPAIS differ by one (20737 and 20738) but are separate commands.
	 */
	public final static int SHIPAISINFO = 20737;
	
	public final static int REGIONAIS = 1794;
	
	public final static int MANYSHIPSAIS = 1797;
	
	public final static int SHOWAISCOVERAGE = 65281;
	
	public final static int MSALoginCMD = 20484;
	
	public final static int UserchkCMD = 287;
	
	public final static int RegisterCMD = 288;
	
	public final static int ReqUserInfoCMD = 513;
	
	public final static int ReqPerivilegelCMD = 529;
	
	public final static int AreacodeCMD = 531;
	
	public final static int ReqStaticCMD = 1056;
	
	public final static int FleetManagerCMD = 1057;
	
	public final static int ShipManagerCMD = 1058;
	
	public final static int ReqDynamicCMD = 1071;
	
	public final static int LISTFILE = 3587;
	
	public final static int UPDATE = 4369;
	
	public final static int ORDER = 4370;
	
	public final static int PRICE = 4371;
	
	public final static int ResetpwdCMD = 5451;
	
	public final static int RegDefaultCMD = 5455;
}
