/*
 * Settings screen with two tabs, general and unit settings, each hosting its own activity started
 * by an Intent.
 */
package com.sytaro.msa_shpg_android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class SettingsTabs extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 通用设置和单位设置两个选项卡
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("general")
				.setIndicator(getString(R.string.pref_tab_general))
				.setContent(new Intent(this, SettingsGeneralActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("unit")
				.setIndicator(getString(R.string.pref_tab_unit))
				.setContent(new Intent(this, SettingsUnitActivity.class)));
		// Opens on the general tab, the first one added.
		tabHost.setCurrentTab(0);
	}
}
