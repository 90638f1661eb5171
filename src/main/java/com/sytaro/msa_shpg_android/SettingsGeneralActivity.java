package com.sytaro.msa_shpg_android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;

import com.renvibex.android.model.impls.BlmConfigManager;
import com.renvibex.android.model.impls.BlmUserManager;
import com.sytaro.msa_shpg_android.model.BlmUser;
import com.sytaro.msa_shpg_android.tools.Constants;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 * <p>
 * See <a href="http://developer.android.com/design/patterns/settings.html"> Android Design: Settings</a>
 * for design guidelines and the <a href="http://developer.android.com/guide/topics/ui/settings.html">Settings
 * API Guide</a> for more information on developing a Settings UI.
 */
public class SettingsGeneralActivity extends PreferenceActivity {
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true; // two panes would need isValidFragment, which this class lacks
	
	/**
	 * This is assigned in setupSimplePreferencesScreen and in AisPreferenceFragment. The change
	 * listener dereferences it, so it must be set before any bound preference is bound or changed.
	 */
	private static BlmConfigManager configManager;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}
		
		// This must come before the bind calls below, because binding invokes the listener at once
		// and the listener reads configManager.
		configManager = BlmConfigManager.instance(this);

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.
		
		// Add 'account' preferences (from xml), without a header.
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		addPreferencesFromResource(R.xml.pref_account);

		// Add 'remember' preferences, and a corresponding header.(from xml)
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_remember);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_remember);

		// Add 'ais' preferences, and a corresponding header.
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_ais);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_ais);

		// Bind the summaries of the preferences to their values. When their
		// values change, their summaries are updated to reflect the new value.
		
		// aisSet
		bindPreferenceSummaryToValue(findPreference("aistrace"));
		bindPreferenceSummaryToValue(findPreference("aisrefresh"));
		bindPreferenceSummaryToValue(findPreference("ais_showonlyfleet"));
		
		bindPreferenceSummaryToValue(findPreference("remember_search"));
		bindPreferenceSummaryToValue(findPreference("remember_map"));
		
		// instance is set before refreshUserInfo, so code calling instance() sees the activity
		// once the account summaries are filled.
		instance = this;
		// The account summaries are filled at the end of setup, after pref_account has been added,
		// because refreshUserInfo looks its keys up.
		refreshUserInfo();
	}

	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if forced by {@link #ALWAYS_SIMPLE_PREFS}, or if the
	 * device doesn't have newer APIs like {@link PreferenceFragment}, or the
	 * device doesn't have an extra-large screen. In these cases, a single-pane
	 * "simplified" settings UI should be shown.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * A preference value change listener that stores the new value in the
	 * config manager and updates the preference's summary to reflect it.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			Log.i("", "OnPreferenceChangeListener----->" + preference.getKey());
			
			if( preference instanceof CheckBoxPreference || preference instanceof SwitchPreference )
			{
				// Boolean preferences are stored as "1" / "0" and only written when changed.
				Boolean bVal = (Boolean) value;
				// A write happens only when the stored config is exactly "0" or "1"
				// (case-insensitive) and differs from the new value. Example: stored "0" with new
				// value true writes "1". Stored "1" with true writes nothing, and any other stored
				// text is never overwritten here.
				if( (configManager.getConfig(preference.getKey()).compareToIgnoreCase("0") == 0 && bVal ) || 
					(configManager.getConfig(preference.getKey()).compareToIgnoreCase("1") == 0 && !bVal ) )
				{
					// Booleans are kept in the config manager as the strings "1" and "0".
					configManager.setConfig(preference.getKey(), (bVal.booleanValue() ? "1" : "0"));
					
					if( preference.getKey().equalsIgnoreCase("ais_showonlyfleet") )
					{
						// 1004: tell the main screen that the "only my fleet" filter changed
						if( !LauncherActivity.isPhone )
							MainActivity.getHandler().obtainMessage(Constants.MSGID_SHOWONLYFLEET, Integer.valueOf(0)).sendToTarget();
						else
							PhoneMainActivity.getHandler().obtainMessage(Constants.MSGID_SHOWONLYFLEET, Integer.valueOf(0)).sendToTarget();
					}
				}

			}
			else
			{
				String stringValue = value.toString();
				// The comparison ignores case, so a new value differing only in letter case is not
				// written.
				if(configManager.getConfig(preference.getKey()).compareToIgnoreCase(stringValue) != 0){                   		
					configManager.setConfig(preference.getKey(), stringValue);
				}

				// The summary is refreshed even when nothing was written, so it always matches the
				// incoming value.
				if (preference instanceof ListPreference) {
					// For list preferences, look up the correct display value in
					// the preference's 'entries' list.
					ListPreference listPreference = (ListPreference) preference;
					int index = listPreference.findIndexOfValue(stringValue);

					// Set the summary to reflect the new value.
					preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

				} 
				else {
					// For all other preferences, set the summary to the value's
					// simple string representation.
					preference.setSummary(stringValue);
				}
			}
			
			// Returning true lets the framework persist the value in the default SharedPreferences
			// as well as in the config manager.
			return true;
		}
	};

	/**
	 * A preference click listener that logs the key of the clicked preference.
	 */
	private static Preference.OnPreferenceClickListener sPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Log.i("", "onPreferenceClick----->" + preference.getKey());
			// Returning true marks the click as handled, so default click handling does not run.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		if( preference instanceof CheckBoxPreference || preference instanceof SwitchPreference )
		{
			// Trigger the listener immediately with the preference's
			// current value.
			Boolean defaultVal = true;

			if( preference.getKey().compareToIgnoreCase("ais_showonlyfleet") == 0){ 
				defaultVal = false;
			}

			// Binding runs the listener at once, so binding itself can write to the config manager
			// and send message 1004 when the stored config disagrees.
			sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
					PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getBoolean(preference.getKey(), defaultVal));
		}
		else
		{
			// Trigger the listener immediately with the preference's
			// current value.
			sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
					PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getString(preference.getKey(),""));	
		}


	}
	
	private static void bindPreferenceClick(Preference preference){
		preference.setOnPreferenceClickListener(sPreferenceClickListener);
	}

	
	private static SettingsGeneralActivity instance = null;
	
	public static SettingsGeneralActivity instance(){
		return instance;
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Clearing the reference on destroy means instance() returns null once the activity is
        // gone.
        instance = null;
    }

    public void refreshUserInfo(){
    	
		BlmUserManager userManager = BlmUserManager.instance();
		// The null check comes first, so the later calls never run on a null manager. A default
		// login counts the same as being logged out.
		if( userManager == null || userManager.IsDefaultLogin(BlmService.Imei) || !userManager.IsLogin() )
		{
			// When logged out, the name shows the "nologin" text and the email and phone summaries
			// are emptied.
			findPreference("account_username").setSummary(getResources().getString(R.string.nologin));
			findPreference("account_email").setSummary("");
			findPreference("account_tel").setSummary("");
		}
		else
		{
			// This relies on the Application object being a BlmUser.
			final BlmUser mUser = (BlmUser)getApplication();
			
			// runOnUiThread runs the block at once when already on the UI thread, and otherwise
			// posts it.
			this.runOnUiThread(new java.lang.Runnable() {
		    	@Override
		    	public void run() {
		    		// Any exception is only printed, so summaries set before the failing line keep
		    		// their new text.
		    		try
					{
		    			findPreference("account_username").setSummary(mUser.getName());
		    			findPreference("account_email").setSummary(mUser.getDetail().getM_userEmail());
		    			findPreference("account_tel").setSummary(mUser.getDetail().getM_userTel());
					}
					catch(Exception e)
					{
						System.out.println(e.toString());
					}
		    	}
		    } );
			
		
		}
    }
    
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Log.i("", "onPreferenceTreeClick----->" + preference.getKey());

		boolean result = true;

		// Both account keys show the login dialog when the user is logged out or on the default
		// login. They differ only in the value returned.
		if( preference.getKey().equals("account_username") ){
			
			// show the login dialog when not logged in
			
			BlmUserManager userManager = BlmUserManager.instance();
			if( userManager.IsDefaultLogin(BlmService.Imei) || !userManager.IsLogin() )
			{
				if( !LauncherActivity.isPhone )
					MainActivity.instance().showLoginDialog();
				else
					PhoneMainActivity.instance().showLoginDialog();
			}
			// For the username row, false lets default tree-click handling continue.
			result = false;
		} 
		else if( preference.getKey().equals("account_satellite") )
		{
			{
				// show the login dialog when not logged in
				
				BlmUserManager userManager = BlmUserManager.instance();
				if( userManager.IsDefaultLogin(BlmService.Imei) || !userManager.IsLogin() )
				{
					if( !LauncherActivity.isPhone )
						MainActivity.instance().showLoginDialog();
					else
						PhoneMainActivity.instance().showLoginDialog();
				}
			}
			// For the satellite row, true marks the click as handled.
			result = true;
		}else {
			result = true;
		}

		return result;
	}
	
	/// keep search record
	public static boolean keepSearchRecordSettings(Context context){
		// An absent key counts as true.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_search", true);
	}
	
	public static boolean keepLastMapSettings(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_map", true);
	}

	public static int freshTimeSettings(Context context){
		// Returns 100 when "aisrefresh" has never been stored.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("aisrefresh", "100"));
	}

	public static int traceTimeSettings(Context context){
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("aistrace", "24"));
	}
	
	public static boolean onlyMyBoatSettings(Context context){
		// An absent key counts as false, the same default used when binding this key.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ais_showonlyfleet", false);
	}
	
	public static int distanceSettings(Context context){
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitdist", "0"));
	}
	
	public static int weightSettings(Context context){
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitweight", "0"));
	}
	
	public static int speedSettings(Context context){
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitspeed", "0"));
	}
	
	public static int lengthSettings(Context context){
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitlength", "0"));
	}
	
	public static int powerSettings(Context context){
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitpower", "0"));
	}
	
	public static int temperatureSettings(Context context){
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unittemp", "0"));
	}

    /**
     * This fragment shows account preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AccountPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);
        }
    }

    
    /**
     * This fragment shows remember preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RememberPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_remember);
        }
    }
    
    /**
     * This fragment shows AIS preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AisPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_ais);
            configManager = BlmConfigManager.instance(getActivity());
            
            // "ais_showonlyfleet" is not bound in this fragment, so in two-pane mode changing it
            // sends no message 1004.
            bindPreferenceSummaryToValue(findPreference("aistrace"));
    		bindPreferenceSummaryToValue(findPreference("aisrefresh"));
        }
    }
}
