package com.renvibex.android.model.types;

import java.util.ArrayList;

/**
 * The companies linked to one ship (reply 259).
 */
public class TShipCompanyInfo {
	public ArrayList<TShipOneCompanyInfo> m_vecCompanyInfo = new ArrayList<TShipOneCompanyInfo>();

	/**
	 * Empties the list in place.
	 */
	public void clear() {
		// The list is emptied in place, so anyone holding the list from getM_vecCompanyInfo sees
		// it empty as well.
		m_vecCompanyInfo.clear();
	}

	public ArrayList<TShipOneCompanyInfo> getM_vecCompanyInfo() {
		return m_vecCompanyInfo;
	}
}
