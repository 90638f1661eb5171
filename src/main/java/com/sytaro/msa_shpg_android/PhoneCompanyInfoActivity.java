/*
 * Phone version of CompanyInfoActivity: gives the phone layout and records itself for instance(),
 * which returns null until setInstance has run.
 */
package com.sytaro.msa_shpg_android;

public class PhoneCompanyInfoActivity extends CompanyInfoActivity {
	private static PhoneCompanyInfoActivity instance = null;

	public static PhoneCompanyInfoActivity instance() {
		return instance;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.phone_activity_company_info;
	}

	@Override
	protected void setInstance() {
		instance = this;
	}
}
