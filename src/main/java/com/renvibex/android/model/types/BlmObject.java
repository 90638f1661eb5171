package com.renvibex.android.model.types;

/**
 * An object placed on the map: an id, a type (BlmObjectType value), a position in degrees
 * (latitude, longitude) and its x, y copy. Subclasses give the text forms.
 */
public abstract class BlmObject {
	public String id;
	public int type;
	public double latitude;
	public double longitude;
	/**
	 * x, y and latitude, longitude are separate fields, so setting one pair does not update the
	 * other.
	 */
	public double x;
	public double y;

	/**
	 * These are package-private, so a concrete subclass has to be in this package to implement
	 * them.
	 */
	abstract String serialize();

	abstract String display();

	/**
	 * Fills the fields from the text form; false when the text does not fit.
	 */
	public abstract boolean unserialize(String info);

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}
