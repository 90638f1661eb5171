package com.sytaro.msa_shpg_android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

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
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		setupSimplePreferencesScreen();
		// The static field is set only after the screen has been built, and it is set in both the
		// single-pane and the two-pane case.
		instance = this;
	}

	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// In two-pane mode nothing is added here. The fragments named in the headers from
		// onBuildHeaders fill the detail pane instead.
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.
		
		// Add 'account' preferences (from xml), without a header.
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		// Account preferences come first and get no category row, so they sit at the top of the
		// list ungrouped.
		addPreferencesFromResource(R.xml.pref_account);

		// Add 'remember' preferences, and a corresponding header.(from xml)
		fakeHeader = new PreferenceCategory(this);
		// Each category row is added before its XML items, so that those items are listed under
		// it. Swapping these steps would put the title after its group.
		fakeHeader.setTitle(R.string.pref_header_remember);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_remember);

		// Add 'ais' preferences, and a corresponding header.
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_ais);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_ais);

		// Add 'unit' preferences, and a corresponding header.
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_unit);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_unit);

		// Bind the summaries of the preferences to their values. When their
		// values change, their summaries are updated to reflect the new value.
		
		// unit
		bindPreferenceSummaryToValue(findPreference("unitdist"));
		// findPreference returns null for a key missing from the XML loaded above, and
		// bindPreferenceSummaryToValue would then throw. Every key bound here must exist in
		// pref_unit or pref_ais.
		bindPreferenceSummaryToValue(findPreference("unitweight"));
		bindPreferenceSummaryToValue(findPreference("unitspeed"));
		bindPreferenceSummaryToValue(findPreference("unitlength"));
		bindPreferenceSummaryToValue(findPreference("unitpower"));
		bindPreferenceSummaryToValue(findPreference("unittemp"));
		
		// aisSet
		bindPreferenceSummaryToValue(findPreference("aistrace"));
		bindPreferenceSummaryToValue(findPreference("aisrefresh"));
		
		bindPreferenceClick(findPreference("account_email"));
		// This summary is always the fixed text "demo", whatever value is stored for the key.
		findPreference("account_username").setSummary("demo");
	}

	@Override
	public boolean onIsMultiPane() {
		// isSimplePreferences is already true on any screen that is not extra-large. This
		// therefore reduces to extra-large, Honeycomb or later, and ALWAYS_SIMPLE_PREFS false.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// The mask keeps only the screen-size bits. Using >= lets any size class above XLARGE
		// count as well.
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
		// Short-circuit order: once the SDK test is true, the screen size is never read.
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
			// In single-pane mode the header list stays empty, so the activity shows the screen
			// built in setupSimplePreferencesScreen instead of headers.
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value must be non-null, or this throws.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value that is not in the entry values. The
				// summary is then cleared to null rather than indexing out of range.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} 
			else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the framework persist the new value. Returning false would
			// reject the change.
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
			// Returning false leaves the click unhandled, so default click handling still runs
			// after the log line.
			return false;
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

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}
	
	private static void bindPreferenceClick(Preference preference){
		preference.setOnPreferenceClickListener(sPreferenceClickListener);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// getKey must be non-null for every clicked preference, or the equals call below throws.
		Log.i("", "onPreferenceTreeClick----->" + preference.getKey());

		boolean result = true;

		// Only "wifi_setting" reports the click as handled. Every other key returns false, so the
		// framework's default tree-click handling still runs for it.
		if( preference.getKey().equals("wifi_setting") ){
			result = true;
		} 
		else {
			result = false;
		}

		return result;
	}
	

	/**
	 * This is a static reference to the activity. Nothing in this class ever resets it to null.
	 */
	private static SettingsActivity instance = null;
	
	
	public static boolean keepSearchRecordSettings(Context context){
		// An absent key counts as true, so search records are kept until the user turns the option
		// off.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_search", true);
	}
	
	public static boolean keepLastMapSettings(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_map", true);
	}

	public static int freshTimeSettings(Context context){
		// Returns 100 when "aisrefresh" has never been stored. Like the summary binding, this
		// reads the String the list preference stores, and parses it.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("aisrefresh", "100"));
	}

	public static int traceTimeSettings(Context context){
		// Returns 24 when "aistrace" has never been stored.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("aistrace", "24"));
	}
	
	public static boolean onlyMyBoatSettings(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ais_showonlyfleet", false);
	}
	
	public static int distanceSettings(Context context){
		// Each unit reader returns 0 when its key is absent.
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
            // The account fragment binds no summaries, unlike the account handling in the
            // single-pane setup.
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
            
            // Only the two AIS keys are bound here. Any other key in pref_ais keeps its static
            // summary in two-pane mode.
            bindPreferenceSummaryToValue(findPreference("aistrace"));
    		bindPreferenceSummaryToValue(findPreference("aisrefresh"));
        }
    }
    
    /**
     * This fragment shows unit preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class UnitSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_unit);

            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
    		bindPreferenceSummaryToValue(findPreference("unitdist"));
    		// These must stay in step with the unit keys bound in setupSimplePreferencesScreen, so
    		// that both layouts show the same summaries.
    		bindPreferenceSummaryToValue(findPreference("unitweight"));
    		bindPreferenceSummaryToValue(findPreference("unitspeed"));
    		bindPreferenceSummaryToValue(findPreference("unitlength"));
    		bindPreferenceSummaryToValue(findPreference("unitpower"));
    		bindPreferenceSummaryToValue(findPreference("unittemp"));
        }
    }
  
}
