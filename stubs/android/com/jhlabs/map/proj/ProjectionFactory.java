/*
 * Small replacement of the outside projection library com.jhlabs.map (javaproj), with only the
 * members this project calls, built on org.locationtech.proj4j.
 */
package com.jhlabs.map.proj;

import java.util.Locale;

import org.locationtech.proj4j.CRSFactory;

/**
 * Makes projections from names or PROJ.4 parameters.
 */
public class ProjectionFactory {
	/** Spherical (Web) Mercator; proj4j is served without its EPSG list, so the entry is kept here. */
	private static final String EPSG_3857 = "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +no_defs";

	private static final CRSFactory CRS_FACTORY = new CRSFactory();

	/**
	 * Projection of a named coordinate system such as "epsg:3857" (any case).
	 */
	public static Projection getNamedPROJ4CoordinateSystem(String name) {
		if ("epsg:3857".equals(name.toLowerCase(Locale.ROOT))) {
			return new Projection(CRS_FACTORY.createFromParameters(name, EPSG_3857));
		}
		return new Projection(CRS_FACTORY.createFromName(name));
	}

	/**
	 * Projection from PROJ.4 parameters, e.g. {"+proj=merc", "+ellps=WGS84"}.
	 */
	public static Projection fromPROJ4Specification(String[] parameters) {
		return new Projection(CRS_FACTORY.createFromParameters(null, parameters));
	}
}
