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
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;

import com.renvibex.android.model.impls.BlmConfigManager;

import java.util.List;

/**
 * Settings screen for unit choices; values are mirrored into BlmConfigManager as well as the
 * default shared preferences.
 */
public class SettingsUnitActivity extends PreferenceActivity {

	
	/**
	 * Set in the single-pane path of setupSimplePreferencesScreen and in the two-pane fragment; the
	 * change listener dereferences it, so it must be assigned before any summary binding runs.
	 */
	private static BlmConfigManager configManager = null;

	
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			
			// Two-state preferences are stored in the config as "1" or "0", and only written when
			// the stored value differs from the new one.
			if ((preference instanceof CheckBoxPreference) ||	(preference instanceof SwitchPreference) ) {
				Boolean bVal = (Boolean) value;
				// A stored value other than "0" or "1" is never overwritten here, because neither
				// comparison matches.
				if (configManager.getConfig(preference.getKey()). compareToIgnoreCase("0") == 0 && bVal ||
						configManager.getConfig(preference.getKey()).compareToIgnoreCase("1") == 0 && !bVal) 
				{
					configManager.setConfig(preference.getKey(), bVal ? "1" : "0");
				}
				
			} else {
				String stringValue = value.toString();
				// Non-boolean values are stored as their string form; an unchanged value
				// (case-insensitive) causes no write.
				if (configManager.getConfig(preference.getKey()).compareToIgnoreCase(stringValue) != 0) {
					configManager.setConfig(preference.getKey(), stringValue);
					Log.i("", configManager.getConfig(preference.getKey()));
				}
				
				if (preference instanceof ListPreference) {
					// For list preferences, look up the correct display value in
					// the preference's 'entries' list.
					ListPreference listPreference = (ListPreference) preference;
					// A value not in the entries gives index -1, so the summary is cleared to null
					// rather than indexing out of range.
					int index = listPreference.findIndexOfValue(stringValue);

					// Set the summary to reflect the new value.
					preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

				} else {
					// For all other preferences, set the summary to the value's
					// simple string representation.
					preference.setSummary(stringValue);
				}			
			}
			// Returning true lets the preference persist the new value.
			return true;
		}
	};

	
	
	private static Preference.OnPreferenceClickListener sPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			Log.i("", "onPreferenceClick----->"+preference.getKey());
			
			// Returning false leaves default click handling in place.
			return false;
		}
	};
	
	/**
	 * When true, the single-pane layout is forced on every device.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true; // two panes would need isValidFragment, which this class lacks

	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		
		// Built after creation so the activity's views exist; on multi-pane devices this does
		// nothing and headers are used instead.
		setupSimplePreferencesScreen();
	}

	
	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	private void setupSimplePreferencesScreen(){
		if( isSimplePreferences(this)) {
			// Must precede the bindings below, since each binding calls the listener, which reads
			// the config.
			configManager = BlmConfigManager.instance(this);
			addPreferencesFromResource(R.xml.pref_unit);
			
			// Bind the summaries of EditText/List/Dialog/Ringtone preferences to
			// their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design
			// guidelines.
			bindPreferenceSummaryToValue(findPreference("unitdist"));
			bindPreferenceSummaryToValue(findPreference("unitweight"));
			bindPreferenceSummaryToValue(findPreference("unitspeed"));
			bindPreferenceSummaryToValue(findPreference("unitlength"));
			bindPreferenceSummaryToValue(findPreference("unitpower"));
			bindPreferenceSummaryToValue(findPreference("unittemp"));

		} 
	}

	@Override
	public boolean onIsMultiPane(){
		// Two panes only on extra-large screens running Honeycomb or later.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	
	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context){
		// Masks out the size bits; XLARGE and any larger size class count as extra-large.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	
	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if we cannot extract fragments (because this is a pre-Honeycomb
	 * device, or if the device does not have an extra-large screen. In these
	 * cases, we need a simpler 1-pane UI.
	 */
	private static boolean isSimplePreferences(Context context){
		// Single pane when forced, when fragments are unavailable before Honeycomb, or when the
		// screen is not extra-large.
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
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
			// Loads the same resource as the single-pane screen, and assigns configManager too.
			addPreferencesFromResource(R.xml.pref_unit);
			configManager = BlmConfigManager.instance(getActivity());

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design guidelines.
			bindPreferenceSummaryToValue(findPreference("unitdist"));
			bindPreferenceSummaryToValue(findPreference("unitweight"));
			bindPreferenceSummaryToValue(findPreference("unitspeed"));
			bindPreferenceSummaryToValue(findPreference("unitlength"));
			bindPreferenceSummaryToValue(findPreference("unitpower"));
			bindPreferenceSummaryToValue(findPreference("unittemp"));
		}
	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target){
		// Headers are loaded only in multi-pane mode; in single-pane mode the list stays empty.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	
	@Override
	public boolean 	onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		Log.i("", "onPreferenceTreeClick----->"+preference.getKey());		
		
		// Returns true, marking the click handled, only for the "wifi_setting" key; a preference
		// without a key would throw here.
		return preference.getKey().equals("wifi_setting");
	}
	
	
	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference){
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		if ((preference instanceof CheckBoxPreference) ||	(preference instanceof SwitchPreference) ) {
			{
			 // Boolean preferences default to true when unset, except "ais_showonlyfleet", which
			 // defaults to false, matching onlyMyBoatSettings.
			 Boolean defaultVal = true;
			 if (preference.getKey().compareToIgnoreCase("ais_showonlyfleet") == 0)
				 defaultVal = false;
			 
	         // Invoked directly so the config and summary are in sync with the stored value as
	         // soon as the screen opens.
	         sBindPreferenceSummaryToValueListener.onPreferenceChange(
	                    preference, PreferenceManager.getDefaultSharedPreferences(
	                            preference.getContext()).getBoolean(preference.getKey(), defaultVal));				
			}
		} else {
			{
			// Unset string preferences are passed as "", which clears a list summary and leaves a
			// plain summary blank.
			sBindPreferenceSummaryToValueListener.onPreferenceChange(
					preference,
					PreferenceManager.getDefaultSharedPreferences(
							preference.getContext())
							.getString(preference.getKey(), ""));				
			}
		}
	}
	
	
	/**
	 * Attaches the shared click listener, which logs clicks on the preference.
	 * 
	 * @see #sPreferenceClickListener
	 */
	private static void bindPreferenceClick(Preference preference){
		// Set the listener to watch for clicks.
		preference.setOnPreferenceClickListener(sPreferenceClickListener);

	}
	
	public static boolean keepSearchRecordSettings(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_search", true);
	}
	
	public static boolean keepLastMapSettings(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_map", true);
	}

	public static int freshTimeSettings(Context context) {
		// The list preference stores the value as a string, parsed here; 100 when unset.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("aisrefresh", "100"));
	}
	
	public static int traceTimeSettings(Context context) {
		// Default is 24 when unset; parsed from the stored string the same way.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("aistrace", "24"));
	}
	
	public static boolean onlyMyBoatSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ais_showonlyfleet", false);
	}
	
	public static int distanceSettings(Context context) {
		// The bound list preferences on this screen store their values as strings, so each unit
		// getter parses the stored string; 0 is returned only when unset.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitdist", "0"));
	}
	
	public static int weightSettings(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitweight", "0"));
	}
	public static int speedSettings(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitspeed", "0"));
	}
	public static int lengthSettings(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitlength", "0"));
	}
	public static int powerSettings(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitpower", "0"));
	}
	public static int temperatureSettings(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unittemp", "0"));
	}
	

	
}
