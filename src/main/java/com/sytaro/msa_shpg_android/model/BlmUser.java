/*
 * Holds user state on the Application object, so there is one copy for the whole process: name,
 * password, login options, online status, and one Authority and one Detail object. The Authority
 * and Detail objects are created with the application and never replaced. Callers change them
 * through the objects the getters return, because they have no setters.
 */
package com.sytaro.msa_shpg_android.model;

import android.app.Application;

import com.renvibex.android.model.types.SUserAuthorityInfo;

public class BlmUser extends Application {
	private String name;
	// 已经过MD5的密码
	private String pwd;
	private boolean savepwd;
	private boolean autoLogin;
	// 在线状态: 0在线 1忙碌 2离线 3隐身
	private int status;

	/**
	 * The same object for the life of the process; updates change its fields in place.
	 */
	private final Authority auth = new Authority();
	private final Detail detail = new Detail();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setSavepwd(boolean savepwd) {
		this.savepwd = savepwd;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Authority getAuth() {
		return auth;
	}

	public Detail getDetail() {
		return detail;
	}

	// 用户权限: 卫星AIS查看权和可用的卫星购买次数
	public static class Authority extends SUserAuthorityInfo {
		public boolean hasSatellite() {
			// True only for a positive count: 3 gives true, 0 gives false.
			return getM_nViewSat() > 0;
		}
	}

	// 用户详细信息
	public static class Detail {
		/**
		 * Null until set; nothing here fills these fields.
		 */
		private String m_userEmail;
		private String m_userTel;
		private String m_userCountry;

		public String getM_userEmail() {
			return m_userEmail;
		}

		public void setM_userEmail(String m_userEmail) {
			this.m_userEmail = m_userEmail;
		}

		public String getM_userTel() {
			return m_userTel;
		}

		public void setM_userTel(String m_userTel) {
			this.m_userTel = m_userTel;
		}

		public void setM_userCountry(String m_userCountry) {
			this.m_userCountry = m_userCountry;
		}
	}
}
