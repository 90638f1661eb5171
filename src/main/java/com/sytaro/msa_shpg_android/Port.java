/*
 * Holds one port's ISO3 code, English name, id and latitude and longitude, all fixed at
 * construction.
 */
package com.sytaro.msa_shpg_android;

class Port implements Comparable<Port>
{
	private String Iso3;
	private String Name_en;
	private String Id;
	private float lat;
	private float lon;

	public Port(String iso3, String name_en, String id, float lat, float lon) {
		Iso3 = iso3;
		Name_en = name_en;
		Id=id;
		this.lat=lat;
		this.lon=lon;
	}
	
	public float getLat()
	{
		return this.lat;
	}
	public float getLon()
	{
		return this.lon;
	}	
	public String getId()
	{
		return this.Id;
	}	
	
	public String getIso3() {
		return Iso3;
	}

	public String getName_en() {
		return Name_en;
	}	

	/**
	 * Orders ports by English name with String.compareTo, which is case-sensitive and throws if
	 * either name is null.
	 */
	@Override
	public int compareTo(Port other) {   
     return this.Name_en.compareTo(other.getName_en());   
	}
}
