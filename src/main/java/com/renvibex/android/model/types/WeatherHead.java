package com.renvibex.android.model.types;

/**
 * The head of a weather report: locale, form, and the units of temperature (ut), distance (ud),
 * speed (us), pressure (up) and rain (ur).
 */
public class WeatherHead {
	private String locale;
	private String form;
	/**
	 * Units are kept as the text received; nothing here converts values.
	 */
	private String ut;
	private String ud;
	private String us;
	private String up;
	private String ur;

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public void setUt(String ut) {
		this.ut = ut;
	}

	/**
	 * Only ud and up have getters; the other units can be set but not read here.
	 */
	public String getUd() {
		return ud;
	}

	public void setUd(String ud) {
		this.ud = ud;
	}

	public void setUs(String us) {
		this.us = us;
	}

	public String getUp() {
		return up;
	}

	public void setUp(String up) {
		this.up = up;
	}

	public void setUr(String ur) {
		this.ur = ur;
	}
}
