/*
 * Holds one ship-to-company link as public fields with getters; the constructor gives each
 * instance its own empty history list, so entries can be added without a null check.
 */
package com.renvibex.android.model.types;

import java.util.ArrayList;

/**
 * One company linked to a ship; m_type is its role (OWNER, BUILDER, MANAGER).
 */
public class TShipOneCompanyInfo {
	public String m_id;
	public String m_cmpyname;
	public String m_cry;
	public String m_addr;
	public String m_type;
	/**
	 * Has no getter; callers use the public field directly.
	 */
	public ArrayList<TShipCompanyOneHistory> m_vecCompanyHistory;

	public TShipOneCompanyInfo() {
		m_vecCompanyHistory = new ArrayList<TShipCompanyOneHistory>();
	}

	public String getM_id() {
		return m_id;
	}

	public String getM_cmpyname() {
		return m_cmpyname;
	}

	public String getM_cry() {
		return m_cry;
	}

	public String getM_addr() {
		return m_addr;
	}

	public String getM_type() {
		return m_type;
	}
}
