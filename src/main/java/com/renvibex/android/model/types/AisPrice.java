/*
 * Plain holder for two public int fields, eid and nprice.
 */
package com.renvibex.android.model.types;

public class AisPrice {
	public int eid;
	public int nprice;
}
