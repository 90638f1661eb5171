/*
 * Holds one t_point row through plain getters and setters; name_en and name_cn are also public
 * fields, so they can be read or set directly as well as through their accessors.
 */
package com.renvibex.android.model.types;

/**
 * One row of t_point (a port or a route point); x is the longitude and y the latitude.
 */
public class BlmDSPort {
	private String id;
	public String name_en;
	public String name_cn;
	private String iso3;
	private String orgid;
	/**
	 * A float keeps about seven significant decimal digits, so a longitude such as 121.4737 fits
	 * but finer fractions are rounded.
	 */
	private float x;
	private float y;
	private int level;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName_en() {
		return name_en;
	}

	public void setName_en(String name_en) {
		this.name_en = name_en;
	}

	public String getName_cn() {
		return name_cn;
	}

	public void setName_cn(String name_cn) {
		this.name_cn = name_cn;
	}

	public String getIso3() {
		return iso3;
	}

	public void setIso3(String iso3) {
		this.iso3 = iso3;
	}

	public void setOrgid(String orgid) {
		this.orgid = orgid;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
