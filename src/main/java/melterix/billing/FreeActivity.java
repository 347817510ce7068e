/*
 * Shows a preferences screen where the user earns and spends stars, a count kept as a long under
 * KEY_CURRENT_STARS in the default shared preferences. A completed rewarded video earns one star,
 * the first tap on the share entry earns five, and ten stars buy a day without ads, stored as an
 * end time in milliseconds. The rewarded-video callbacks switch the video entry's icon between
 * loading and play, and request a new ad after each close so that one ad is always loading or
 * ready. onCreate must run first, because it sets up the preference fields and the ad object that
 * every callback and click handler uses.
 */
package melterix.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Calendar;

import tr.com.ea.a.a.mm.R;

public class FreeActivity extends PreferenceActivity implements RewardedVideoAdListener {
    /**
     * Each key is passed to findPreference, and the first two also name values in shared
     * preferences.
     */
    public static String KEY_CURRENT_STARS = "current_stars";
    public static String KEY_SHARE_APP_ON_FACEBOOK = "share_app_on_facebook";
    public static String KEY_WATCH_REWARDED_VIDEO = "watch_rewarded_video";

    Preference starsPreference, adFreePreference, facebookPreference, videoPreference;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Reads the stored count (0 if none is stored), adds amount, which may be negative, writes it
     * back with a synchronous commit and shows the total as the stars entry's summary. With 12
     * stored, addStars(-10) leaves 2. It needs starsPreference, so it works only after onCreate.
     */
    private void addStars(int amount) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long stars = sharedPref.getLong(KEY_CURRENT_STARS, 0);
        stars+=amount;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(KEY_CURRENT_STARS, stars);
        editor.commit();
        starsPreference.setSummary(String.valueOf(stars));
    }

    private void loadRewardedAd() {
        rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // With the play icon showing, a tap on the video entry now shows the ad instead of a
        // toast.
        videoPreference.setIcon(R.mipmap.play);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // The error code is only logged, and the icon stays on loading because this callback makes
        // no new request.
        Log.e("Advideo", "Failed"+i);
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A shown ad cannot be shown again, so the icon goes back to loading and a fresh ad is
        // requested for the next tap.
        videoPreference.setIcon(R.mipmap.loading);
        loadRewardedAd();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Each reward adds exactly one star, and the RewardItem's type and amount are not read.
        addStars(1);

    }

    /**
     * Same as onRewardedVideoAdClosed(): loading icon, then a new ad request.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        videoPreference.setIcon(R.mipmap.loading);
        loadRewardedAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.free);

        // The listener is registered before the first load so that the load callbacks reach this
        // activity.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedAd();


        starsPreference = findPreference(KEY_CURRENT_STARS);
        starsPreference.setIcon(R.mipmap.star);

        adFreePreference = findPreference(BillingActivity.k);
        adFreePreference.setIcon(R.mipmap.no_ads);
        adFreePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FreeActivity.this);
                long stars = sharedPref.getLong(KEY_CURRENT_STARS, 0);
                // Ten stars buy 24 hours, so endTime = now + 86,400,000 ms. With 12 stars the end
                // time is stored, the icon shows as applied and 2 stars remain. With 9 stars
                // nothing changes and no message appears. A tap while already ad-free moves the
                // end to a day from now, not to a day after the old end.
                if(stars >=10) {
                    long endTime = Calendar.getInstance().getTimeInMillis() + (24 * 60 * 60 * 1000);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putLong(BillingActivity.k, endTime);
                    editor.commit();
                    adFreePreference.setIcon(R.mipmap.ok_apply_icon);
                    addStars(-10);
                }
                return true;
            }
        });


        facebookPreference = findPreference(KEY_SHARE_APP_ON_FACEBOOK);
        facebookPreference.setIcon(R.mipmap.facebook);
        facebookPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FreeActivity.this);
                // The flag is set to true on every tap, but stars are added only while it is still
                // false, so sharing pays 5 stars just once.
                boolean shared = sharedPref.getBoolean(KEY_SHARE_APP_ON_FACEBOOK,false);
                if(!shared) {
                    addStars(5);
                }
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(KEY_SHARE_APP_ON_FACEBOOK, true);
                editor.commit();
                // The plain-text send intent carries a title and a store link. Any exception from
                // starting it is caught, and the click is still reported as handled.
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TITLE, "Melterix: Gif Maker & Video Editor");

                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=tr.com.ea.a.a.mm");
                    startActivity(sendIntent);
                }catch (Exception e){

                }
                return true;
            }
        });

        videoPreference = findPreference(KEY_WATCH_REWARDED_VIDEO);
        videoPreference.setIcon(R.mipmap.loading);
        videoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Tapping before rewardedVideoAd.isLoaded() returns true shows a toast instead.
                if(rewardedVideoAd.isLoaded())
                    rewardedVideoAd.show();
                else
                    Toast.makeText(FreeActivity.this, "Video is Loading!", Toast.LENGTH_SHORT).show();

                return true;
            }
        });


        // Restores the displayed state from storage: the star count as the summary, and the
        // applied icon only while the stored end time is still in the future. When nothing was
        // ever bought, the stored time is 0 and the icon is left unchanged.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long stars = sharedPref.getLong(KEY_CURRENT_STARS, 0);
        starsPreference.setSummary(String.valueOf(stars));
        long time = sharedPref.getLong(BillingActivity.k, 0);
        long now = Calendar.getInstance().getTimeInMillis();
        if (time > now) {
            adFreePreference.setIcon(R.mipmap.ok_apply_icon);
        }
    }

    @Override
    public void onDestroy() {
        // The ad object follows the activity lifecycle here and in onPause and onResume, each time
        // before the superclass call.
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedVideoAd.resume((Context) this);
        super.onResume();
    }
}
