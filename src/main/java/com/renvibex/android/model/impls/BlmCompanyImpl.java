/*
 * Fetches a shipping company's data over the network and caches the latest replies in static
 * objects. The constructor registers three network callbacks, and reqCompanyByID sends the
 * base-info, service-port and logo-name requests. Each reply is parsed by gson into its cache
 * object, and then the UI handler registered under the same message id is given a result code. UI
 * handlers must be registered through RegisterHandler before replies arrive, since each parser
 * looks its handler up without checking for null. The getters read the static caches afterwards.
 */
package com.renvibex.android.model.impls;

import android.annotation.SuppressLint;

import com.renvibex.android.model.consts.Constants;
import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.model.types.CompanyObject;
import com.renvibex.android.model.types.CompanyPortObject;
import com.renvibex.android.model.types.LogoNameObject;
import com.renvibex.android.network.Network;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class BlmCompanyImpl {
	
	// 船公司基本信息
	private static CompanyObject companyBaseInfo = new CompanyObject();
	// 船公司服务港口信息
	private static CompanyPortObject companyPort = new CompanyPortObject();
	// 船公司logo名
	private static LogoNameObject	companyLogo = new LogoNameObject();
	

	
	private static BlmCompanyImpl m_Instance = null;
	
	// json解析对象
	private static Gson gson = new Gson();

	
	// 类实例单例化
	public static BlmCompanyImpl Instance(){
		if(m_Instance == null)
			m_Instance = new BlmCompanyImpl();

		return m_Instance;
	}
		
	/**
	 * Registers the base-info reply id (12<<8)|0 = 3072, the service-port reply id (12<<8)|1 =
	 * 3073 and the file-list id 3587 (logo names). Creating a second instance registers them again.
	 */
	public BlmCompanyImpl(){
	
        // 注册相关服务响应回调函数
        Network.GetInstance().RegisterHandler((Constants.MID_COMPANY<<8) | Constants.SID_COMPANYBASEINFO,
        		new CommonInterface(){
        			public void process(int msgId, String data){
        				_parseCompanyBaseInfo(data);
        			}
        	});

        
        // 注册相关服务响应回调函数
        Network.GetInstance().RegisterHandler((Constants.MID_COMPANY<<8) | Constants.SID_COMPANYSERVICEPORT,
        		new CommonInterface(){
        			public void process(int msgId, String data){
        				_parseCompanyServicePortInfo(data);
        			}
        	});
        
        // logo名在文件服务下返回
        Network.GetInstance().RegisterHandler((Constants.MID_FILE<<8) | Constants.SID_LISTFILE,
        		new CommonInterface(){
        			public void process(int msgId, String data){
        				_parseCompanyLogoNameInfo(data);
        			}
        	});
        
        
	}
	
	/**
	 * Replaces any handler already stored for msgId; the map is static, so registrations are
	 * shared by every instance.
	 */
	public void RegisterHandler(int msgId, UIHandler handler){
		mHandlerMap.put(msgId, handler);
	}
	
	// 维护界面和网络层请求的映射关系
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, UIHandler> mHandlerMap
		= new HashMap<Integer, UIHandler>();

	// 通过三次请求获得公司数据：基本信息、服务港口、logo名
	public void reqCompanyByID(String companyID){
		reqCompanyBaseInfo(companyID);
		reqCompanyServicePortInfo(companyID);
		reqCompanyLogoNameInfo(companyID);
	}
	
	// 输入公司id，获得公司基本信息
	public void reqCompanyBaseInfo(String companyID){
		// Builds a request such as {id:"42"} for company 42, with the id quoted as a string.
		String reqStr = String.format("{id:\"%s\"}", companyID);
		Network.GetInstance().SendPacket((Constants.MID_COMPANY<<8) | Constants.SID_COMPANYBASEINFO,reqStr);
	}

	// 输入公司id，获得公司服务港口信息
	public void reqCompanyServicePortInfo(String companyID){
		String reqStr = String.format("{id:\"%s\"}", companyID);
		Network.GetInstance().SendPacket((Constants.MID_COMPANY<<8) | Constants.SID_COMPANYSERVICEPORT,reqStr);
	}

	// 输入公司id，获得logo名
	public void reqCompanyLogoNameInfo(String companyID){
		// Adds ft "c" and pt "2" to the file-list request; _parseCompanyLogoNameInfo checks ft "c"
		// on the reply to treat it as a company logo list.
		String reqStr = String.format("{id:\"%s\",ft:\"c\",pt:\"2\"}", companyID);
		// 数据定义在文件服务下
		Network.GetInstance().SendPacket((Constants.MID_FILE<<8) | Constants.SID_LISTFILE,reqStr);
	}
	
	
	/**
	 * Result code is 0 on success, the reply's eid when it is positive, or MSG_PARSEERROR if
	 * parsing throws; the finally block passes that code to the handler in every case.
	 */
	public static void _parseCompanyBaseInfo(String jsonStr){
		int ncode = 0;
		try
		{
			// Clearing first means a parse that throws leaves an emptied object rather than the
			// previous company's data.
			companyBaseInfo.clear();
			// If the reply is empty, fromJson can return null; getEid then throws, the result
			// is reported as MSG_PARSEERROR and an empty object is kept.
			companyBaseInfo = gson.fromJson(jsonStr, CompanyObject.class);
	        // A positive eid marks an error reply: eid 3, for example, is passed on as ncode 3 and
	        // the partly filled object is emptied.
	        if(companyBaseInfo.getEid() > 0) {
				ncode = companyBaseInfo.getEid();
				companyBaseInfo.clear();
			}
		}
		catch(Exception e)
		{
			ncode = Constants.MSG_PARSEERROR;
			if (companyBaseInfo == null) {
				companyBaseInfo = new CompanyObject();
				companyBaseInfo.clear();
			}
		}
		finally
		{
			// The handler for 3072 must already be registered, or this lookup yields null and the
			// call fails.
			mHandlerMap.get((Constants.MID_COMPANY<<8) | Constants.SID_COMPANYBASEINFO).process((Constants.MID_COMPANY<<8) | Constants.SID_COMPANYBASEINFO, ncode);
		}
	}
	
	public static void _parseCompanyServicePortInfo(String jsonStr){
		int ncode = 0;
		try
		{
			companyPort.clear();
			// As in the base-info parser, a null result from fromJson makes getEid throw, which
			// yields MSG_PARSEERROR and a fresh empty object.
			companyPort = gson.fromJson(jsonStr, CompanyPortObject.class);
	        if(companyPort.getEid() > 0) {
				ncode = companyPort.getEid();
				companyPort.clear();
			}
		}
		catch(Exception e)
		{
			ncode = Constants.MSG_PARSEERROR;
			if (companyPort == null)
				companyPort = new CompanyPortObject();
		}
		finally
		{
			mHandlerMap.get((Constants.MID_COMPANY<<8) | Constants.SID_COMPANYSERVICEPORT).process((Constants.MID_COMPANY<<8) | Constants.SID_COMPANYSERVICEPORT, ncode);
		}
	}

	/**
	 * Only replies with ft "c" set a code here: they give the eid or CompanyFile (-30). Any other
	 * ft leaves ncode 0 with the parsed object still cached.
	 */
	public static void _parseCompanyLogoNameInfo(String jsonStr){
		int ncode = 0;
		try
		{
			companyLogo.clear();
			companyLogo = gson.fromJson(jsonStr, LogoNameObject.class);
			if("c".equals(companyLogo.getFt())){
		        if(companyLogo.getEid() > 0) {
					ncode = companyLogo.getEid();
					companyLogo.clear();
				}else ncode = Constants.CompanyFile;
			}
		}
		catch(Exception e)
		{
			ncode = Constants.MSG_PARSEERROR;
			if (companyLogo == null)
				companyLogo = new LogoNameObject();
		}
		finally
		{
			// Every reply under file-list id 3587 reaches this parser, which is why the ft check
			// above is needed.
			mHandlerMap.get((Constants.MID_FILE<<8) | Constants.SID_LISTFILE).process((Constants.MID_FILE<<8) | Constants.SID_LISTFILE, ncode);
		}
	}
	
     /**
      * 得到公司基本信息。
      * 
      * **/
 	public CompanyObject getCompanyBaseInfo(){
		// Returns the shared cached object, which is replaced on each reply, so a held reference
		// goes stale after the next request.
		return companyBaseInfo;
	}
	 
	/** 
     * 得到公司logo图片名字，返回值为数组，多个名字。
     * 
     * **/
	public ArrayList<String> getCompanyLogoNameInfo(){
		// Returns the file list from the latest 3587 reply, which may come from a reply whose ft
		// was not "c".
		return companyLogo.getFiles();
	}
	
	/** 
     * 得到公司的服务港口，返回值为数组，多个港口。
     * 
     * **/
	public ArrayList<String> getCompanyServicePortInfo(){
		return companyPort.getPts();
	}


}
