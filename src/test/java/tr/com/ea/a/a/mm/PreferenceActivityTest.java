/*
 * Checks under Robolectric that PreferenceActivity's static getters read what the settings screen
 * stores. It first checks the values a fresh screen holds, then sets two list preferences directly
 * and checks again.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

	@Test
	public void settingsHoldValuesTheGettersRead() {
		PreferenceActivity a = Robolectric.setupActivity(PreferenceActivity.class);
		assertEquals("superfast", PreferenceActivity.getVideoQuality(a));
		assertEquals("1080", PreferenceActivity.getVideoScreenWidth(a));
		assertEquals("640", PreferenceActivity.getGifScreenHeight(a));
		assertEquals("20", PreferenceActivity.getVideoFps(a));

		ListPreference size = (ListPreference) a.findPreference("gifScreenSize");
		// Setting the list value stores it at once, so the width getter can read 480 from it
		// without any further step.
		size.setValue("480x480");
		assertEquals("480", PreferenceActivity.getGifScreenWidth(a));
		ListPreference quality = (ListPreference) a.findPreference("videoQuality");
		// The value is taken by index from the list's own entry values, so the test does not
		// hard-code it; the summary is then expected to show that entry's label.
		quality.setValue(quality.getEntryValues()[0].toString());
		assertEquals("ultrafast", PreferenceActivity.getVideoQuality(a));
		assertEquals("Ultrafast-Lowest time", quality.getSummary());
	}
}
