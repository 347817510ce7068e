/*
 * Shows the preference screen from R.xml.preferences, keeps each preference's summary showing its
 * current value, and gives other code static getters that read and parse the stored video, GIF and
 * audio settings. XML defaults are applied at creation, and summaries are filled for the whole
 * tree. While the screen is resumed, a change listener refreshes the summary of each changed key.
 * For users that BillingActivity reports as legacy, the list preferences use the pro arrays as
 * both their entries and their values.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import melterix.billing.BillingActivity;

public class PreferenceActivity extends android.preference.PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		// With readAgain false, defaults are only written if they have not been applied before, so
		// stored choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		// Fills every summary once, since the change listener only covers later edits.
		updateSummaries(getPreferenceScreen());
				
		// pro users
		if (BillingActivity.isLegacyUser(this)) {
			((ListPreference)findPreference("videoScreenSize")).setEntries(getResources().getStringArray(R.array.pro_width_height_array)); 
			((ListPreference)findPreference("videoScreenSize")).setEntryValues(getResources().getStringArray(R.array.pro_width_height_array)); 
			
			((ListPreference)findPreference("videoFPS")).setEntries(getResources().getStringArray(R.array.pro_fps_array)); 
			((ListPreference)findPreference("videoFPS")).setEntryValues(getResources().getStringArray(R.array.pro_fps_array)); 

			((ListPreference)findPreference("videoQuality")).setEntries(getResources().getStringArray(R.array.pro_size_time_array)); 
			((ListPreference)findPreference("videoQuality")).setEntryValues(getResources().getStringArray(R.array.pro_size_time_array)); 
			
			
			
			
			((ListPreference)findPreference("gifScreenSize")).setEntries(getResources().getStringArray(R.array.pro_gif_width_height_array)); 
			((ListPreference)findPreference("gifScreenSize")).setEntryValues(getResources().getStringArray(R.array.pro_gif_width_height_array)); 
			
			((ListPreference)findPreference("gifFPS")).setEntries(getResources().getStringArray(R.array.pro_fps_array)); 
			((ListPreference)findPreference("gifFPS")).setEntryValues(getResources().getStringArray(R.array.pro_fps_array)); 

			((ListPreference)findPreference("gifQuality")).setEntries(getResources().getStringArray(R.array.pro_size_time_array)); 
			((ListPreference)findPreference("gifQuality")).setEntryValues(getResources().getStringArray(R.array.pro_size_time_array)); 
			
			
			
			((ListPreference)findPreference("pictureScreenSize")).setEntries(getResources().getStringArray(R.array.pro_width_height_array)); 
			((ListPreference)findPreference("pictureScreenSize")).setEntryValues(getResources().getStringArray(R.array.pro_width_height_array)); 

			
			
			((ListPreference)findPreference("audioQuality")).setEntries(getResources().getStringArray(R.array.pro_size_time_array)); 
			((ListPreference)findPreference("audioQuality")).setEntryValues(getResources().getStringArray(R.array.pro_size_time_array)); 
		}
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		// Listening only between onResume and onPause ties the callbacks to the visible screen;
		// onCreate covers the initial state.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * A changed key with no matching preference gives null, which updateSummary ignores.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummary(findPreference(key));
	}
	
	
	/**
	 * Keeps the text before the first '-' in lower case; for example, the default
	 * Superfast-Highest MB gives superfast.
	 */
	public static String getAudioQuality(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("audioQuality", "Superfast-Highest MB").split("-")[0].toLowerCase();
	}
	
	/**
	 * Returned as stored, with 10 as the default.
	 */
	public static String getGifFps(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("gifFPS", "10");
	}
	
	public static String getGifQuality(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("gifQuality", "Superfast-Highest MB").split("-")[0].toLowerCase();
	}
	
	
	/**
	 * Height is the part after 'x'; for example, 640x480 gives 480. A stored value without an 'x'
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String getGifScreenHeight(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("gifScreenSize", "640x640").split("x")[1];
	}
	
	
	/**
	 * Width is the part before 'x'; for example, 640x480 gives 640.
	 */
	public static String getGifScreenWidth(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("gifScreenSize", "640x640").split("x")[0];
	}
	
	
	/**
	 * Returned as stored, with 20 as the default.
	 */
	public static String getVideoFps(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("videoFPS", "20");
	}
	
	
	/**
	 * Same split as the GIF height; for example, the default 1080x1080 gives 1080.
	 */
	public static String getVideoScreenHeight(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("videoScreenSize", "1080x1080").split("x")[1];
	}
	
	
	/**
	 * Parsed like getAudioQuality, keeping the lower-cased text before the first '-'.
	 */
	public static String getVideoQuality(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("videoQuality", "Superfast-Highest MB").split("-")[0].toLowerCase();
	}
	
	
	/**
	 * Part before 'x'; for example, 1280x720 gives 1280.
	 */
	public static String getVideoScreenWidth(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("videoScreenSize", "1080x1080").split("x")[0];
	}
	
	
	/**
	 * Descends through every group and updates only the leaf preferences.
	 */
	private void updateSummaries(Preference pref) {
		if (pref instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup) pref;
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				updateSummaries(group.getPreference(i));
			}
		} else {
			updateSummary(pref);
		}
	}


	/**
	 * ListPreference shows its chosen entry. EditTextPreference shows its text, or ****** when its
	 * title contains password in any case. MultiSelectListPreference shows its value set as text,
	 * such as [a, b]. Other types and null are left alone.
	 */
	private void updateSummary(Preference pref) {
		if (pref == null) {
			return;
		}
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
		if (pref instanceof EditTextPreference) {
			EditTextPreference editPref = (EditTextPreference) pref;
			if ((pref.getTitle().toString().toLowerCase().contains("password"))) {
				pref.setSummary("******");
			} else {
				pref.setSummary(editPref.getText());
			}
		}
		if (pref instanceof MultiSelectListPreference) {
			MultiSelectListPreference multiPref = (MultiSelectListPreference) pref;
			pref.setSummary(String.valueOf(multiPref.getValues()));
		}
	}
}
