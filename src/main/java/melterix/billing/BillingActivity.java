package melterix.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import tr.com.ea.a.a.mm.R;

/**
 * The purchase screen: lists the products from Play billing and starts a purchase. Its static
 * checks tell the other screens what the user has bought.
 */
public class BillingActivity extends Activity {

	/**
	 * Preference key of the end time (ms) of a free ad-free day (FreeActivity).
	 */
	public static final String k = "ad_free_end_time";

	public static final String SKU_PRO = "pro";
	public static final String SKU_GOLD = "gold";

	private List<SkuDetails> products = new ArrayList<SkuDetails>();

	private static List<String> getPurchases(Context c) {
		Bundle owned = IInAppBillingService.connect(c).getPurchases(3, c.getPackageName(), "inapp", null);
		List<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		return items == null ? new ArrayList<String>() : items;
	}

	/** Nothing bought and no free ad-free day running: ads are shown. */
	public static boolean hasNoPurchases(Context c) {
		long adFreeEnd = PreferenceManager.getDefaultSharedPreferences(c).getLong(k, 0);
		return isFreeUser(c) && adFreeEnd <= Calendar.getInstance().getTimeInMillis();
	}

	/** Nothing bought: outputs carry the watermark. */
	public static boolean isFreeUser(Context c) {
		return getPurchases(c).isEmpty();
	}

	/** Bought Pro or Gold: HD outputs. */
	public static boolean isPremium(Context c) {
		List<String> p = getPurchases(c);
		return p.contains(SKU_PRO) || p.contains(SKU_GOLD);
	}

	/** Bought Pro or Gold: the larger sizes, frame rates and qualities in the settings, no ads. */
	public static boolean isLegacyUser(Context c) {
		return isPremium(c);
	}

	/** Bought Pro or Gold: the execution settings are shown before processing. */
	public static boolean isEntitled(Context c) {
		return isPremium(c);
	}

	/** Bought Gold, the top tier. */
	public static boolean isHdEnabled(Context c) {
		return getPurchases(c).contains(SKU_GOLD);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing_activity);

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(SKU_PRO, SKU_GOLD)));
		Bundle details = IInAppBillingService.connect(this).getSkuDetails(3, getPackageName(), "inapp", query);
		List<String> rows = new ArrayList<String>();
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			try {
				SkuDetails d = new SkuDetails("inapp", json);
				products.add(d);
				rows.add(d.getProductId() + "  " + d.getPrice());
			} catch (Exception e) {
			}
		}

		ListView list = (ListView) findViewById(R.id.products);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle buy = IInAppBillingService.connect(BillingActivity.this).getBuyIntent(3, getPackageName(),
						products.get(position).getProductId(), "inapp", "");
				if (buy.getInt("RESPONSE_CODE") != IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
					Toast.makeText(BillingActivity.this, R.string.purchase_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
