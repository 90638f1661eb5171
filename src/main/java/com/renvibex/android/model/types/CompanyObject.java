package com.renvibex.android.model.types;

import java.util.ArrayList;

/**
 * A company's details as the company screens show them (reply 3072, JSON keys as the field
 * names): name, country (iso3 for the flag, country name), address, phone, fax, e-mail, web site
 * and service types.
 */
public class CompanyObject {
	private int eid;
	private String id;
	private String name;
	private String iso3;
	private String country;
	private String addr;
	private String tel;
	private String fax;
	private String email;
	private String web;
	/**
	 * Starts as an empty list, not null.
	 */
	private ArrayList<String> svrtypes = new ArrayList<String>();

	/**
	 * Resets eid to 0, the texts to empty and the service types to a new empty list.
	 */
	public void clear() {
		eid = 0;
		id = "";
		name = "";
		iso3 = "";
		country = "";
		addr = "";
		tel = "";
		fax = "";
		email = "";
		web = "";
		// clear makes a new list rather than emptying the old one, so a list taken earlier from
		// getSvrtypes keeps its old contents.
		svrtypes = new ArrayList<String>();
	}

	public int getEid() {
		return eid;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIso3() {
		return iso3;
	}

	public String getCountry() {
		return country;
	}

	public String getAddr() {
		return addr;
	}

	public String getTel() {
		return tel;
	}

	public String getFax() {
		return fax;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	/**
	 * Returns the list this object holds, so the caller's changes show up here.
	 */
	public ArrayList<String> getSvrtypes() {
		return svrtypes;
	}
}
