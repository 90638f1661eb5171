/*
 * Keeps the signed-in user's name and password plus account data from the server, sends
 * user-related requests through the Network singleton, and turns the JSON replies into stored
 * fields and a result code for the UI. The constructor registers one callback per message id with
 * Network. Each callback routes the reply to a private parser, which updates fields and then calls
 * the UIHandler that the UI put in mHandlerMap under the same id. A request method therefore pairs
 * with a parser and a getter: ReqPrivileges sends 529, _parseUserAuthorityInfo fills
 * userAuthority, and GetPrivileges returns it. String values in request payloads are escaped
 * through jsonText.
 */
package com.renvibex.android.model.impls;

import android.annotation.SuppressLint;

import com.renvibex.android.model.consts.Constants;
import com.renvibex.android.model.interfaces.BlmUserAPI;
import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.model.types.SUserAuthorityInfo;
import com.renvibex.android.model.types.SUserInfo;
import com.renvibex.android.network.Network;
import com.sytaro.msa_shpg_android.Login;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.HashMap;

/**
 * 用户管理类
 */
@SuppressLint("DefaultLocale")
public class BlmUserManager implements BlmUserAPI {

	/**
	 * Maps a message id to the one UI callback that receives the result code for that id. The
	 * parsers look up the same id they were registered under, so a handler must be put here before
	 * a reply for that id arrives.
	 */
	private HashMap<Integer, UIHandler> mHandlerMap = new HashMap<Integer, UIHandler>();

	/**
	 * Created on first use by instance(). The constructor is public, so further objects can still
	 * be made, and each of them calls RegisterHandler on Network again for the same ids.
	 */
	private static BlmUserManager m_pInstance = null;

	public int getEnableTrace() {
		return enableTrace;
	}

	public void setEnableTrace(int enableTrace) {
		this.enableTrace = enableTrace;
	}

	// 用户基本信息
	private String username;
	private String password;
	private String useremail;
	private String usertel;
	private String usercountry;
	private String server;
	private String status;
	private String hostip;
	private String m_strappversion;
	private String m_strtoken;

	private int enableTrace;
	// 用户权限信息
	private SUserInfo userinfo;
	private SUserAuthorityInfo userAuthority;

	private Boolean bIsLogin;
	// 登录返回值
	private int m_LoginRet;
	// 注册返回值
	private int m_RegisternRet;
	// 忘记密码返回值
	private String m_ForgetPwdnRet;

	private int rememberpwd;
	private int autoLogin;
	/**
	 * Holds the status value from the check reply, copied only when its eid is 0, and read through
	 * GetCheckUserEmailStatus.
	 */
	private int CheckUserEmail;

	// 自动更新信息
	private String latestVersion;
	private String downLoadURL;
	private String forgetPwdMsg;

	// 产生订单号
	private String OrderNo;
	// 获取地区号码
	private String areaCode;

	public BlmUserManager() {
		// Each registration ties a message id to a parser. The matching request method sends under
		// the same number, and the parser uses it again to find the UI handler in mHandlerMap.
		Network.GetInstance().RegisterHandler(513,
				new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_parseUserInfo(json);
					}
				});

		Network.GetInstance().RegisterHandler(
				529, new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_parseUserAuthorityInfo(json);
					}
				});

		Network.GetInstance().RegisterHandler(4370,
				new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_parseGenOrderNo(json);
					}
				});

		Network.GetInstance().RegisterHandler(288,
				new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_RegisterHandler(json);
					}
				});
		Network.GetInstance().RegisterHandler(
				5451, new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_ForgetPwdHandler(json);
					}
				});
		Network.GetInstance().RegisterHandler(
				5455, new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_RegisterDefaultHandler(json);
					}
				});
		Network.GetInstance().RegisterHandler(
				287,
				new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_CheckUidEmailHandler(json);
					}
				});
		Network.GetInstance().RegisterHandler(
				4369, new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_parseUpdateMsgHandler(json);
					}
				});
		Network.GetInstance().RegisterHandler(
				531, new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_parseAreaCodeHandler(json);
					}
				});

		Network.GetInstance().RegisterHandler(
				20484, new CommonInterface() {
					@Override
					public void process(int mid, String json) {
						_parseLoginResultHandler(json);
					}
				});

		bIsLogin = false;

		// Starts with no login or registration result, and with the remember, auto-login and
		// email-check values at 0.
		m_LoginRet = 0;
		m_RegisternRet = 0;
		rememberpwd = 0;
		autoLogin = 0;
		CheckUserEmail = 0;

		// Created here and never reassigned, so GetPrivileges and GetUserInfo return a non-null
		// object even before any reply has been parsed.
		userAuthority = new SUserAuthorityInfo();
		userinfo = new SUserInfo();
	}

	/**
	 * Escapes a string for placement between double quotes in a request: Gson writes it as a JSON
	 * string literal, and the outer quotes are cut off. For a"b the literal is "a\"b", and the
	 * result is a\"b. A null value yields the text null, which then sits inside the quotes rather
	 * than being a JSON null.
	 */
	private static String jsonText(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		String quoted = new JsonPrimitive(value).toString();
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Builds the shared manager on the first call only; every later call returns that same object.
	 */
	public static BlmUserManager instance() {
		if (m_pInstance == null) {

			m_pInstance = new BlmUserManager();
		}
		return m_pInstance;
	}

	private void _parseUserInfo(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = null;

		jsonEl = parser.parse(data);

		JsonObject js = jsonEl.getAsJsonObject();

		if (js == null)// 非Json字符串
		{
			username = "";
			password = "";

			// 失败
			mHandlerMap.get(513).process(
					513, 100);
			return;
		}

		// Copies email, mobile and country from the reply into userinfo, then reports 0 to the
		// handler for 513.
		userinfo.setUseremail(js.get("email").getAsString());
		userinfo.setUsertel(js.get("mobile").getAsString());
		userinfo.setUsercountry(js.get("country").getAsString());

		// 成功
		mHandlerMap.get(513).process(
				513, 0);
	}

	private void _parseUserAuthorityInfo(String data) {
		JsonParser parser = new JsonParser();

		JsonElement jsonEl = parser.parse(data);

		JsonObject js = jsonEl.getAsJsonObject();

		if (js != null) {

			// An absent eid counts as success: eid stays -1 and the authority fields are read. Any
			// eid present in the reply, 0 included, goes to the handler as the code, so {"eid":3}
			// reports 3 and leaves userAuthority unchanged.
			int eid = -1;
			JsonElement eidje = js.get("eid");
			if (eidje != null)
				eid = eidje.getAsInt();

			if (eid == -1) {
				userAuthority.setM_nVerfied(js.get("nverified").getAsInt());
				userAuthority.setM_nViewSat(js.get("nviewsat").getAsInt());
				userAuthority.setM_nViewEnc(js.get("nviewchart").getAsInt());

				// satbal is read only when nviewsat is positive; otherwise the earlier balance is
				// kept.
				if (userAuthority.getM_nViewSat() > 0) {
					userAuthority.setM_nSateBal(js.get("satbal").getAsInt());
				}

				// 成功
				userAuthority.setM_nRet(0);
				mHandlerMap.get(529).process(
						529, 0);
			} else {
				// 失败
				mHandlerMap.get(529).process(
						529, eid);
			}
		} else {
			// 失败
			mHandlerMap.get(529).process(
					529, 100);

		}
	}

	private void _parseGenOrderNo(String data) {
		JsonParser parser = new JsonParser();

		JsonElement jsonEl = parser.parse(data);

		JsonObject js = jsonEl.getAsJsonObject();

		if (js != null) {

			int eid = js.get("eid").getAsInt();

			// The order number is stored only on eid 0, but every eid is forwarded so the UI sees
			// the code either way.
			if (eid == 0) {
				OrderNo = js.get("ordered").getAsString();
			}
			mHandlerMap.get(4370).process(
					4370, eid);
		} else {
			mHandlerMap.get(4370).process(
					4370, 100);
		}
	}

	private int _RegisterHandler(String data) {
		JsonParser parser = new JsonParser();

		// A null reply leaves m_RegisternRet unchanged and calls no handler.
		if (data != null) {
			JsonElement jsonEl = parser.parse(data);

			JsonObject js = jsonEl.getAsJsonObject();

			if (js != null) {
				int eid = js.get("eid").getAsInt();
				int uid = js.get("uid").getAsInt();
				int email = js.get("email").getAsInt();

				// 注册成功
				if (eid == 0) {
					m_RegisternRet = 0;
					if (uid == 1) {
						m_RegisternRet = 4;
					}
					if (email == 1) {
						m_RegisternRet = 5;
					}
					eid = m_RegisternRet;
				} else {
					m_RegisternRet = eid;
				}

				mHandlerMap.get(288).process(
						288, eid);
			}
		}

		return 0;
	}

	private void _ForgetPwdHandler(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = parser.parse(data);
		JsonObject js = jsonEl.getAsJsonObject();
		if (js != null) {
			int nRet = js.get("eid").getAsInt();
			if (nRet == 0) {

				// The msg text is kept only on success. ForgetPwd clears it beforehand, so after a
				// failed reply GetForgetPwdnRet returns an empty string.
				m_ForgetPwdnRet = js.get("msg").getAsString();
			}
			mHandlerMap.get(5451).process(
					5451, nRet);
		} else {
			mHandlerMap.get(5451).process(
					5451, Constants.MSG_PARSEERROR); // json不合法

		}
	}

	private int _RegisterDefaultHandler(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = parser.parse(data);
		JsonObject js = jsonEl.getAsJsonObject();
		if (js != null) {

			// Only eid is read, and it is forwarded unchanged as the result code.
			int eid = js.get("eid").getAsInt();

			mHandlerMap.get(5455).process(
					5455, eid);
		} else {
			mHandlerMap.get(5455).process(
					5455, Constants.MSG_PARSEERROR); // json不合法

		}
		return 0;
	}

	private int _CheckUidEmailHandler(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = parser.parse(data);
		JsonObject js = jsonEl.getAsJsonObject();
		if (js != null) {

			int nRet = js.get("eid").getAsInt();

			if (nRet == 0) {
				// status is read only when eid is 0, so a failed check keeps the earlier value.
				CheckUserEmail = js.get("status").getAsInt();
			}
			mHandlerMap
					.get(287)
					.process(287,
							nRet);

		} else {
			mHandlerMap.get(287)
					.process(287,
							100); // json不合法

		}
		return 0;
	}

	private int _parseUpdateMsgHandler(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = parser.parse(data);
		JsonObject js = jsonEl.getAsJsonObject();
		if (js == null) {
			mHandlerMap.get(4369).process(
					4369, 100); // json不合法

		} else {

			int eid = js.get("eid").getAsInt();
			if (eid == 0) {
				// On success both url and vername must be present; they become the values of
				// getDownloadURL and getLatestVersion.
				downLoadURL = js.get("url").getAsString();
				latestVersion = js.get("vername").getAsString();

			}
			mHandlerMap.get(4369).process(
					4369, eid);

		}
		return 0;
	}

	private int _parseAreaCodeHandler(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = parser.parse(data);
		JsonObject js = jsonEl.getAsJsonObject();
		if (js == null) {
			mHandlerMap.get(531).process(
					531, 100); // json不合法

		} else {

			int eid = js.get("eid").getAsInt();
			if (eid == 0) {
				areaCode = js.get("areacode").getAsString();

			}
			mHandlerMap.get(531).process(
					531, eid);

		}
		return 0;
	}

	private int _parseLoginResultHandler(String data) {
		JsonParser parser = new JsonParser();
		JsonElement jsonEl = parser.parse(data);
		JsonObject js = jsonEl.getAsJsonObject();
		if (js == null) {
			mHandlerMap.get(20484).process(
					20484, 100); // json不合法

		} else {

			// Only eid is forwarded. m_LoginRet is not set here; it changes only through
			// SetLoginRet.
			int eid = js.get("eid").getAsInt();

			mHandlerMap.get(20484).process(
					20484, eid);

		}
		return 0;
	}

	@Override
	public void ReqPrivileges() {
		// -1 marks the request as pending. It becomes 0 when a success reply is parsed, or 1 at
		// once when there is no login.
		this.userAuthority.setM_nRet(-1);
		if (Network.GetInstance().GetIsLogin()) {

			String reqbuf = String.format("{uid:\"%s\"}", jsonText(this.username));

			Network.GetInstance().SendPacket(
					529, reqbuf);
		} else {
			// Without a login nothing is sent, and the 529 handler is called with 99
			// synchronously, from inside this method.
			this.userAuthority.setM_nRet(1);
			mHandlerMap.get(529).process(
					529, 99);
		}
	}

	@Override
	public SUserAuthorityInfo GetPrivileges() {
		return userAuthority;
	}

	@Override
	public Boolean IsLogin() {
		return Network.GetInstance().GetIsLogin();
	}

	@Override
	public Boolean IsDefaultLogin(String defaultname) {
		// True only when Network reports a login and the stored username equals defaultname; two
		// nulls count as equal.
		if ((Network.GetInstance().GetIsLogin() == true)
				&& (this.username == null ? defaultname == null
						: this.username.equals(defaultname)))
			return true;
		else
			return false;
	}

	@Override
	public void Login(String account, String password) {
		// The account is kept so that later requests, such as ReqUserInfo and reqGenOrderNo, can
		// put the username in their payloads.
		this.username = account;
		this.password = password;

		new Login(account, password).execute("");

	}

	@Override
	public int GetLoginRet() {
		return this.m_LoginRet;
	}

	@Override
	public void SetLoginRet(int nRet) {
		this.m_LoginRet = nRet;

	}

	@Override
	public void Register(String username, String email, String password) {
		// -1 marks registration as pending until _RegisterHandler stores the reply code. It stays
		// -1 if sendHttpRequest throws, since the exception is only printed and no handler is
		// called.
		this.m_RegisternRet = -1;
		this.useremail = email;
		this.password = password;
		this.username = username;
		// Fields the form does not collect are sent as empty strings.
		String nickname = "";
		String firstname = "";
		String lastname = "";
		String zip = "";
		String tel = "";
		String country = "";
		String gender = "";
		String ip = "";

		String cont = String
				.format("{uid:\"%s\",nn:\"%s\",fn:\"%s\",ln:\"%s\",pwd:\"%s\",email:\"%s\",zip:\"%s\",tel:\"%s\",country:\"%s\",gender:\"%s\",ip:\"%s\",cn:1,active:\"1\",regfrom:\"andriod\",EmailorTel:\"0\"}",
						jsonText(username), jsonText(nickname),
						jsonText(firstname), jsonText(lastname),
						jsonText(password), jsonText(email), jsonText(zip),
						jsonText(tel), jsonText(country), jsonText(gender),
						jsonText(ip));

		try {
			Network.GetInstance().sendHttpRequest(
					288, cont);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void RegisterDefault(String username, String password) {

		this.password = password;
		this.username = username;

		String cont = String
				.format("{uid:\"%s\",pwd:\"%s\",active:\"1\",regfrom:\"android_blmshipping\"}",
						jsonText(username), jsonText(password));

		try {
			Network.GetInstance().sendHttpRequest(
					5455, cont);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int GetRegisternRet() {
		return m_RegisternRet;
	}

	@Override
	public void Logout(int type) {
		Network.GetInstance().Logout(type);
	}

	@Override
	public void ForgetPwd(String username, String email, String areacode,
			String phone) {
		this.m_ForgetPwdnRet = "";
		String cont = "";
		// A non-empty email is sent as telemail. Otherwise telemail is the area code and phone
		// joined by one space, so 44 and 12345 give "44 12345".
		if (!"".equals(email)) {

			cont = String.format("{uid:\"%s\",telemail:\"%s\"}",
					jsonText(username), jsonText(email));
		} else {

			cont = String.format("{uid:\"%s\",telemail:\"%s %s\"}",
					jsonText(username), jsonText(areacode), jsonText(phone));
		}

		try {
			Network.GetInstance().sendHttpRequest(
					5451, cont);
		} catch (IOException e) {
			e.printStackTrace();

		}

	}

	@Override
	public String GetForgetPwdnRet() {
		return this.m_ForgetPwdnRet;
	}

	@Override
	public void ReqCheckEmail(String uid, String email) {

		String cont = "";
		// Only one of uid and email is sent. An empty email means the uid is checked with an empty
		// email; otherwise the email is checked with an empty uid.
		if ("".equals(email)) {

			cont = String.format("{uid:\"%s\",email:\"\"}", jsonText(uid));
		} else {

			cont = String.format("{uid:\"\",email:\"%s\"}", jsonText(email));
		}

		try {
			Network.GetInstance().sendHttpRequest(
					287, cont);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void ReqUserInfo() {

		// Uses whatever username was last stored by Login, Register, RegisterDefault or
		// setUsername; the reply is handled by _parseUserInfo.
		String reqbuf = String.format("{uid:\"%s\"}", jsonText(this.username));

		Network.GetInstance().SendPacket(513, reqbuf);

	}

	@Override
	public SUserInfo GetUserInfo() {
		return this.userinfo;
	}

	@Override
	public int GetCheckUserEmailStatus() {
		return CheckUserEmail;
	}

	@Override
	public void reqUpdateMsg(int nType) {
		// Only type 1 sends a request; any other value does nothing and triggers no handler.
		if (nType == 1) {

			String cont = String
					.format("{\"appname\":\"msashipping\",\"apkname\":\"msashipping.apk\"}");
			try {
				Network.GetInstance().sendHttpRequest(
						4369, cont);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public String getLatestVersion() {

		return this.latestVersion;
	}

	@Override
	public String getDownloadURL() {

		return this.downLoadURL;
	}

	@Override
	public void reqGenOrderNo(int ntype) {

		// 获取订单号
		String reqbuf = String
				.format("{userid:\"%s\",product:\"sate\",ntp:%d,payway:\"0\",cur:\"CNY\",android:1}",
						jsonText(this.username), ntype);
		// ntype is written as a bare number, not a quoted string; the reply's ordered field
		// becomes the value of getGenOrderNo.
		Network.GetInstance()
				.SendPacket(4370, reqbuf);

	}

	@Override
	public String getGenOrderNo() {

		return this.OrderNo;
	}

	@Override
	public void reqAreaCode(String userid) {

		String cont = String.format("{uid:\"%s\"}", jsonText(userid));

		try {
			Network.GetInstance().sendHttpRequest(
					531, cont);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getAreaCode() {

		return this.areaCode;
	}

	@Override
	public void reqSendDeviceToken(String token, String version, String src) {

		String reqbuf = String.format(
				"{token:\"%s\", version:\"%s\", src:\"%s\"}", jsonText(token),
				jsonText(version), jsonText(src));

		// No callback is registered for 5453, 5454 or 5456 in this class, so these sends report
		// nothing through mHandlerMap.
		Network.GetInstance().SendPacket(5453,
				reqbuf);

	}

	@Override
	public void reqSendTokenUser(String token, String src) {

		String reqbuf = String.format(
				"{userid:\"%s\", token:\"%s\",src:\"%s\"}",
				jsonText(this.username), jsonText(token), jsonText(src));

		Network.GetInstance().SendPacket(5454, reqbuf);
	}

	@Override
	public void reqSynDeviceUserID(String deviceuserid) {

		String reqbuf = String.format("{duid:\"%s\",uid:\"%s\"}",
				jsonText(deviceuserid), jsonText(this.username));

		Network.GetInstance().SendPacket(
				5456, reqbuf);

	}

	/**
	 * Keeps one handler per id; registering again for the same id replaces the earlier one.
	 */
	public void RegisterHandler(int cmd, UIHandler handler) {
		mHandlerMap.put(cmd, handler);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
