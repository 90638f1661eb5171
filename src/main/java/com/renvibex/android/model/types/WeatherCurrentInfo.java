/*
 * Private-field record of current weather readings, every one a String behind a get/set pair, so
 * values such as temperature, pressure and wind are kept as text. No field has an initializer, so
 * each getter returns null until its setter runs. The object does no checking or conversion;
 * callers fill and read each field independently.
 */
package com.renvibex.android.model.types;

public class WeatherCurrentInfo {
	/**
	 * Holds text, not a parsed time, so any ordering or age check has to parse it first.
	 */
	private String lsup ;				//最后更新时间
	private String obst ;				//观测站名
	/**
	 * Readings such as tmp, bar_r, wind_s, hmid, vis, uv_i and dewp are Strings here, so
	 * arithmetic on them needs a parse step that can fail on blank or null text.
	 */
	private String tmp ;				//温度
	private String flik ;				//体感温度
	private String t ;					//天气指数描述	sunny	晴天
	private String icon ;				//天气趋势图标
	private String bar_r ;				//气压
	private String bar_d ;				//气压指数描述	falling	较先前下降
	private String wind_s ;				//风速
	private String wind_gust ;			//阵风
	/**
	 * wind_d and wind_t share the same field comment, yet they are separate fields with separate
	 * accessors and are set independently.
	 */
	private String wind_d ;				//风向
	private String wind_t ;				//风向	SSE	南微东
	private String hmid ;				//相对湿度
	private String vis ;				//能见度
	private String uv_i ;				//UV指数
	private String uv_t ;				//紫外线	High	高
	private String dewp ;				//露点
	private String moon_icon ;			//月相图
	private String moon_t ;				//月相文字说明
	
	
	public String getLsup() {
		return lsup;
	}
	public void setLsup(String lsup) {
		this.lsup = lsup;
	}
	public String getObst() {
		return obst;
	}
	public void setObst(String obst) {
		this.obst = obst;
	}
	public String getTmp() {
		return tmp;
	}
	public void setTmp(String tmp) {
		this.tmp = tmp;
	}
	public String getFlik() {
		return flik;
	}
	public void setFlik(String flik) {
		this.flik = flik;
	}
	/**
	 * Getter for the one-letter field t; it returns the stored String unchanged.
	 */
	public String getT() {
		return t;
	}
	public void setT(String t) {
		this.t = t;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getBar_r() {
		return bar_r;
	}
	public void setBar_r(String bar_r) {
		this.bar_r = bar_r;
	}
	public String getBar_d() {
		return bar_d;
	}
	public void setBar_d(String bar_d) {
		this.bar_d = bar_d;
	}
	public String getWind_s() {
		return wind_s;
	}
	public void setWind_s(String wind_s) {
		this.wind_s = wind_s;
	}
	public String getWind_gust() {
		return wind_gust;
	}
	public void setWind_gust(String wind_gust) {
		this.wind_gust = wind_gust;
	}
	public String getWind_d() {
		return wind_d;
	}
	public void setWind_d(String wind_d) {
		this.wind_d = wind_d;
	}
	public String getWind_t() {
		return wind_t;
	}
	public void setWind_t(String wind_t) {
		this.wind_t = wind_t;
	}
	public String getHmid() {
		return hmid;
	}
	public void setHmid(String hmid) {
		this.hmid = hmid;
	}
	public String getVis() {
		return vis;
	}
	public void setVis(String vis) {
		this.vis = vis;
	}
	public String getUv_i() {
		return uv_i;
	}
	public void setUv_i(String uv_i) {
		this.uv_i = uv_i;
	}
	public String getUv_t() {
		return uv_t;
	}
	public void setUv_t(String uv_t) {
		this.uv_t = uv_t;
	}
	public String getDewp() {
		return dewp;
	}
	public void setDewp(String dewp) {
		this.dewp = dewp;
	}
	public String getMoon_icon() {
		return moon_icon;
	}
	public void setMoon_icon(String moon_icon) {
		this.moon_icon = moon_icon;
	}
	public String getMoon_t() {
		return moon_t;
	}
	public void setMoon_t(String moon_t) {
		this.moon_t = moon_t;
	}

}
