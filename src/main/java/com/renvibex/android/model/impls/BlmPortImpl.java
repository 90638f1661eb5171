/*
 * Requests a port's base record, picture name list, VHF channel list and weather forecast, and
 * parses each reply into one of four static objects that screens read through the static getters.
 * The constructor registers one network callback per reply id, and reqPortByID sends all four
 * requests. Each parse method fills or replaces its shared object, then passes a result code to
 * the UI handler stored under its reply id in mHandlerMap. A code of 0 means success, a positive
 * server eid is passed through, and a parse failure sends Constants.MSG_PARSEERROR. Weather is
 * fetched as XML over HTTP under id 5176 and reported to the UI under id 1777.
 */
package com.renvibex.android.model.impls;

import com.renvibex.android.model.consts.CODETABLE_TYPE;
import com.renvibex.android.model.consts.Constants;
import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.model.types.LogoNameObject;
import com.renvibex.android.model.types.PortObject;
import com.renvibex.android.model.types.PortWeatherInfo;
import com.renvibex.android.model.types.VHFChannelType;
import com.renvibex.android.model.types.VHFPortInfoType;
import com.renvibex.android.model.types.WeatherDayInfo;
import com.renvibex.android.network.Network;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class BlmPortImpl {

	/**
	 * All four are static and shared by every instance; each parse method clears, fills or
	 * replaces exactly one of them, and screens read them through the getters below.
	 */
	private static PortObject port = new PortObject();//港口信息
	private static LogoNameObject portLogo = new LogoNameObject();//港口图片名称列表
	private static VHFPortInfoType portVHFInfo = new VHFPortInfoType();//VHF信道信息
	private static PortWeatherInfo portWeatherInfo = new PortWeatherInfo();//天气信息
	
	/**
	 * Keyed by reply id (1552, 1555, 1777, 3587); every parse path but 3587 looks up its id here
	 * without a null check, so the UI must register each of those ids before any reply arrives.
	 */
	private static HashMap<Integer, UIHandler> mHandlerMap = new HashMap<Integer, UIHandler>();
	private static BlmPortImpl m_Instance = null;
	
	private static Gson gson = new Gson();
	private static JsonParser parser = new JsonParser();
	
	/**
	 * Creates the instance lazily with no locking; replies are only parsed once an instance
	 * exists, because only the constructor registers the network callbacks.
	 */
	public static BlmPortImpl Instance(){
		if(m_Instance == null)
			m_Instance = new BlmPortImpl();
		return m_Instance;
	}
	
	public BlmPortImpl(){
		//注册返回反调函数
		Network.GetInstance().RegisterHandler(1552, new CommonInterface(){
            @Override
            public void process(int mid, String data) {
               parsePortBaseInfo(data);
            }
        });
		
		Network.GetInstance().RegisterHandler(1555, new CommonInterface(){
            @Override
            public void process(int mid, String data) {
               parsePortVhfInfo(data);
            }
        });
		
		Network.GetInstance().RegisterHandler(3587, new CommonInterface(){
            @Override
            public void process(int mid, String data) {
               parsePortLogoNamesInfo(data);
            }
        });
		
		// The HTTP weather reply arrives under 5176, but its parser reports to the UI under 1777,
		// so screens must register 1777, not 5176.
		Network.GetInstance().RegisterHandler(5176, new CommonInterface(){
            @Override
            public void process(int mid, String data) {
               parsePortWeatherInfo(data);
            }
        });
	}
	
	//注册返回接口
	public void RegisterHandler(int cmd, UIHandler handler){
		// Replaces any handler already stored for cmd; each parse method calls process(id, code)
		// on the handler stored under its own reply id.
		mHandlerMap.put(cmd, handler);
	}
	
	/**
	 * Sends four independent requests; the replies arrive separately and in no fixed order, and
	 * each updates only its own shared object and notifies its own handler id.
	 */
	public void reqPortByID(String portId){	
		reqPortBaseInfo(portId);
		reqPortPicNamesInfo(portId);
		reqPortVhfInfo(portId);
		reqPortWeatherInfo(portId);
	}
	
	public void reqPortBaseInfo(String portId){
		// portId is placed between the quotes as given; for id 12 the body is {id:"12"}.
		String reqStr = String.format("{id:\"%s\"}", portId);
		Network.GetInstance().SendPacket(1552, reqStr);
	}
	
	public void reqPortPicNamesInfo(String portId){
		// ft p and pt 1 are fixed here, and parsePortLogoNamesInfo treats only replies whose ft is
		// p as a port picture list.
		String reqStr = String.format("{id:\"%s\",ft:\"p\",pt:\"1\"}", portId);
		Network.GetInstance().SendPacket(3587, reqStr);
	}
	
	public void reqPortVhfInfo(String portId){
		String reqStr = String.format("{id:\"%s\"}", portId);
		Network.GetInstance().SendPacket(1555, reqStr);
	}
	
	public void reqPortWeatherInfo(String portId){
		// Looks up the port's weather location id in the T81_WEATHER code table; the empty default
		// marks a port with no entry.
		String locID = BlmDBManager.instance().GetValueByKey(CODETABLE_TYPE.T81_WEATHER, portId, "");
		if (locID.length() == 0) {
			// With no location id nothing is sent; the handler gets code 100 at once, and the
			// weather object keeps whatever the previous parse left in it.
			mHandlerMap.get(1777).process(1777, 100);
		} else {
			// locID is placed into the request path; the reply comes back under id 5176 and is
			// parsed by parsePortWeatherInfo.
			String reqStr = String.format("http://xml.weather.com/weather/local/%s?cc=*&dayf=5&unit=s", locID);
			try {
				Network.GetInstance().sendHttpRequestUrl(5176, reqStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//JSON 港口基本信息解析
	public static void parsePortBaseInfo(String jsonStr){
		int ncode = 0;
		try{
			// Clearing before the reassignment also blanks the old object, so code still holding
			// it from getPort sees empty fields.
			port.clear();
			// Replaces the shared object rather than filling it; an empty body yields null from
			// Gson, so getEid throws, the result is code 1000 and an empty record is kept.
			port = gson.fromJson(jsonStr, PortObject.class);
			// The eid becomes the result code, so eid 5 reaches the UI as code 5, and the record
			// is blanked so no partial data is shown.
			if (port.getEid() > 0){//服务器端返回错误信息编号
				ncode = port.getEid();
				port.clear();
			}
		}catch(Exception e){
			ncode = Constants.MSG_PARSEERROR;
			// Restores a non-null object after Gson returned null, so getPort keeps returning an
			// object after a failure.
			if (port == null) {
				port = new PortObject();
				port.clear();
			}
		}finally{
			// Runs on success, server error and parse failure alike, so each reply produces one
			// notification.
			mHandlerMap.get(1552).process(1552, ncode); 
		}
	}
	
	//JSON VHF信道信息解析
	public static void parsePortVhfInfo(String jsonStr){
		int ncode = 0;
		
		// Cleared before parsing, so a failure partway through leaves the channels already added
		// in the lists.
		portVHFInfo.clear();
		JsonReader reader = new JsonReader(new StringReader(jsonStr));
		// Lenient mode lets the parser accept JSON that strict parsing rejects, such as unquoted
		// strings.
		reader.setLenient(true);
		try{
			// The reply must be an array of rows; any other shape throws and is reported as
			// MSG_PARSEERROR.
			JsonArray jsonArray = parser.parse(reader).getAsJsonArray();
			for(int i = 0; i < jsonArray.size(); ++i){
				VHFChannelType vhfChannel = new VHFChannelType();
				// Each row is read by position: 0 name, 1 working frequency, 2 listening
				// frequency, 3 status, 4 remark, 5 a flag; a row with fewer than six entries
				// throws.
				JsonArray child = jsonArray.get(i).getAsJsonArray();
				vhfChannel.setM_szName(child.get(0).getAsString());
				vhfChannel.setM_szRmk(child.get(4).getAsString());
				
				String strwork = child.get(1).getAsString();
				String strlisten = child.get(2).getAsString();
				String strstatus = child.get(3).getAsString();
				strstatus.trim();
				String szChaWLA = child.get(5).getAsString();
				szChaWLA = szChaWLA.trim();
				
				vhfChannel.setM_szWorkingFreq(strwork);
				vhfChannel.setM_szListeningFreq(strlisten);
				// Flag routing: empty or a puts the same channel object into both lists, w only
				// into the work list, l only into the listen list; any other value drops the row.
				if (szChaWLA.isEmpty()||szChaWLA.equalsIgnoreCase("a")) {
					portVHFInfo.m_vecListenVHFChannel.add(vhfChannel);
					portVHFInfo.m_vecWorkVHFChannel.add(vhfChannel);
				} else if(szChaWLA.equalsIgnoreCase("w")) {
					portVHFInfo.m_vecWorkVHFChannel.add(vhfChannel);
				} else if(szChaWLA.equalsIgnoreCase("l")) {
					portVHFInfo.m_vecListenVHFChannel.add(vhfChannel);
				}
			}
		}catch(Exception e){
			ncode = Constants.MSG_PARSEERROR;
		}finally{
			mHandlerMap.get(1555).process(1555, ncode);
		}
	}
	
	//XML 天气信息解析
	private static void parsePortWeatherInfo(String xmlStr){
		// Cleared first, so forecast days do not pile up across replies and a failed parse leaves
		// an empty or partly filled object.
		portWeatherInfo.clear();
		int ncode = 0;
		try {			
			SAXReader saxReader = new SAXReader();
			try {
				// Stops the parser from resolving external general and parameter entities while
				// the reply is read.
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// 解析器不支持这些特性时沿用默认设置
			}
			// Malformed XML raises DocumentException, which the catch below reports like any other
			// failure.
			Document doc = saxReader.read(new StringReader(xmlStr));  
			Element root = doc.getRootElement();
			
			// Any missing head, loc, cc, bar, wind, uv or dayf element throws
			// NullPointerException, which is caught below and reported as 1000 on id 1777.
			Element head = root.element("head");
			portWeatherInfo.m_weatherhead.setLocale(head.elementText("locale"));
			portWeatherInfo.m_weatherhead.setForm(head.elementText("form"));
			portWeatherInfo.m_weatherhead.setUt(head.elementText("ut"));
			portWeatherInfo.m_weatherhead.setUd(head.elementText("ud"));
			portWeatherInfo.m_weatherhead.setUs(head.elementText("us"));
			portWeatherInfo.m_weatherhead.setUp(head.elementText("up"));
			portWeatherInfo.m_weatherhead.setUr(head.elementText("ur"));			

			Element loc = root.element("loc");
			portWeatherInfo.m_weatherloc.setDnam(loc.elementText("dnam"));
			portWeatherInfo.m_weatherloc.setLat(loc.elementText("lat"));
			portWeatherInfo.m_weatherloc.setLon(loc.elementText("lon"));
			portWeatherInfo.m_weatherloc.setSunr(loc.elementText("sunr"));
			portWeatherInfo.m_weatherloc.setSuns(loc.elementText("suns"));
			portWeatherInfo.m_weatherloc.setTm(loc.elementText("tm"));
			portWeatherInfo.m_weatherloc.setZone(loc.elementText("zone"));
			
			Element cc = root.element("cc");
			portWeatherInfo.m_currweather.setLsup(cc.elementText("lsup"));
			portWeatherInfo.m_currweather.setObst(cc.elementText("obst"));
			portWeatherInfo.m_currweather.setTmp(cc.elementText("tmp"));
			portWeatherInfo.m_currweather.setFlik(cc.elementText("flik"));
			portWeatherInfo.m_currweather.setT(cc.elementText("t"));
			portWeatherInfo.m_currweather.setIcon(cc.elementText("icon"));
			// bar, wind and uv are nested elements, so their values are read one level further
			// down.
			portWeatherInfo.m_currweather.setBar_r(cc.element("bar").elementText("r"));
			portWeatherInfo.m_currweather.setBar_d(cc.element("bar").elementText("d"));
			portWeatherInfo.m_currweather.setWind_s(cc.element("wind").elementText("s"));
			portWeatherInfo.m_currweather.setWind_gust(cc.element("wind").elementText("gust"));
			portWeatherInfo.m_currweather.setWind_d(cc.element("wind").elementText("d"));
			portWeatherInfo.m_currweather.setWind_t(cc.element("wind").elementText("t"));
			portWeatherInfo.m_currweather.setHmid(cc.elementText("hmid"));
			portWeatherInfo.m_currweather.setVis(cc.elementText("vis"));
			portWeatherInfo.m_currweather.setUv_i(cc.element("uv").elementText("i"));
			portWeatherInfo.m_currweather.setUv_t(cc.element("uv").elementText("t"));
			portWeatherInfo.m_currweather.setDewp(cc.elementText("dewp"));
			portWeatherInfo.m_currweather.setMoon_icon(cc.elementText("moon_icon"));
			portWeatherInfo.m_currweather.setMoon_t(cc.elementText("moon_t"));
			
			
			List<Element> days = root.element("dayf").elements("day");
			
			Iterator<Element> iter = days.iterator();
			while (iter.hasNext()) {
				WeatherDayInfo foreday = new WeatherDayInfo();
				
				Element day = iter.next();			
				// Each day element becomes one WeatherDayInfo appended in document order; the high
				// temperature and sunrise go to the day part, and the low temperature and sunset
				// go to the night part.
				foreday.m_daypart.setTemp(day.elementText("hi"));
				foreday.m_daypart.setSuntime(day.elementText("sunr"));
				foreday.m_nightpart.setTemp(day.elementText("low"));
				foreday.m_nightpart.setSuntime(day.elementText("suns"));
				
				// Expects each forecast day to hold at least two part elements, day first and
				// night second; fewer throws and is reported as 1000.
				List<Element> dayd = day.elements("part");
				foreday.m_daypart.setIcon(dayd.get(0).elementText("icon"));
				foreday.m_daypart.setT(dayd.get(0).elementText("t"));
				foreday.m_daypart.setWind_s(dayd.get(0).element("wind").elementText("s"));
				foreday.m_daypart.setWind_gust(dayd.get(0).element("wind").elementText("gust"));
				foreday.m_daypart.setWind_d(dayd.get(0).element("wind").elementText("d"));
				foreday.m_daypart.setWind_t(dayd.get(0).element("wind").elementText("t"));
				foreday.m_daypart.setBt(dayd.get(0).elementText("bt"));
				foreday.m_daypart.setHmid(dayd.get(0).elementText("hmid"));
				foreday.m_daypart.setPpcp(dayd.get(0).elementText("ppcp"));
				
				foreday.m_nightpart.setIcon(dayd.get(1).elementText("icon"));
				foreday.m_nightpart.setT(dayd.get(1).elementText("t"));
				foreday.m_nightpart.setWind_s(dayd.get(1).element("wind").elementText("s"));
				foreday.m_nightpart.setWind_gust(dayd.get(1).element("wind").elementText("gust"));
				foreday.m_nightpart.setWind_d(dayd.get(1).element("wind").elementText("d"));
				foreday.m_nightpart.setWind_t(dayd.get(1).element("wind").elementText("t"));
				foreday.m_nightpart.setBt(dayd.get(1).elementText("bt"));
				foreday.m_nightpart.setHmid(dayd.get(1).elementText("hmid"));
				foreday.m_nightpart.setPpcp(dayd.get(1).elementText("ppcp"));
				
				portWeatherInfo.m_foreweather.add(foreday);
			}	
			
			// Reached only when every element read succeeded, so the code sent here is 0.
			mHandlerMap.get(1777).process(1777, ncode);
		} catch (DocumentException | RuntimeException e) {
			ncode = Constants.MSG_PARSEERROR;
			// There is no finally block here, so the handler is called in exactly one place,
			// either after the loop or in this catch.
			mHandlerMap.get(1777).process(1777, ncode);
		}
	  
	}


	//JSON 港口图片信息解析
	public static void parsePortLogoNamesInfo(String jsonStr){
		int ncode = 0;
		JsonReader reader = new JsonReader(new StringReader(jsonStr));
		reader.setLenient(true);
		
		try{
			// Clears the old object, then Gson replaces it; an empty body makes portLogo null,
			// getFt then throws, and the catch turns that into MSG_PARSEERROR.
			portLogo.clear();
			portLogo = gson.fromJson(reader, LogoNameObject.class);
			// Only a reply with ft "p" is a port picture list; any other ft leaves ncode at 0.
			if ("p".equals(portLogo.getFt())) {
				if (portLogo.getEid() > 0) {// 服务器端返回错误信息编号
					ncode = portLogo.getEid();
					portLogo.clear();				
				} else{
					// With ft equal to "p" and no positive eid, the UI is sent PortFile (-20).
					ncode = Constants.PortFile;
				}
			}
		}catch(Exception e){
			ncode = Constants.MSG_PARSEERROR;
			// Puts back a non-null object so getPortLogo keeps returning one after a failed parse.
			if (portLogo == null)
				portLogo = new LogoNameObject();
		} finally {
			// 3587 also carries the ship picture lists, which come here with no port handler set.
			if (mHandlerMap.get(3587) != null)
				mHandlerMap.get(3587).process(3587, ncode);
		}
	}


	/**
	 * Returns the live shared object, which the next 1552 reply clears and replaces.
	 */
	public static PortObject getPort() {
		return port;
	}


	/**
	 * The next 1552 reply clears this object and then replaces the reference with a newly parsed
	 * one.
	 */
	public static void setPort(PortObject port) {
		BlmPortImpl.port = port;
	}


	public static LogoNameObject getPortLogo() {
		return portLogo;
	}


	/**
	 * The next 3587 reply clears this object and then replaces it with Gson's result.
	 */
	public static void setPortLogo(LogoNameObject portLogo) {
		BlmPortImpl.portLogo = portLogo;
	}


	public static VHFPortInfoType getPortVHFInfo() {
		return portVHFInfo;
	}


	/**
	 * parsePortVhfInfo clears and refills the current object in place, so an object set here is
	 * the one the next 1555 reply overwrites.
	 */
	public static void setPortVHFInfo(VHFPortInfoType portVHFInfo) {
		BlmPortImpl.portVHFInfo = portVHFInfo;
	}


	public static PortWeatherInfo getPortWeatherInfo() {
		return portWeatherInfo;
	}


	/**
	 * parsePortWeatherInfo clears and refills the current object in place, so an object set here
	 * receives the next weather reply.
	 */
	public static void setPortWeatherInfo(PortWeatherInfo portWeatherInfo) {
		BlmPortImpl.portWeatherInfo = portWeatherInfo;
	}
	
	
}
