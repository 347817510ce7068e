package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (version 3 calls): it lists the app's products
 * and answers that none is bought; buying is unavailable. Only a test's own call to addPurchase
 * records a purchase.
 */
public class IInAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/** The store's listing of this app's products: id, price, title. */
	private static final String[][] PRODUCTS = {
			{"pro", "$2.99", "Pro", "HD sizes, no ads and no watermark"},
			{"gold", "$5.99", "Gold", "Everything in Pro, support, queue management and all features"},
	};

	private static final Map<String, Boolean> purchases = new LinkedHashMap<String, Boolean>();

	private static IInAppBillingService instance;

	/** Stands for binding to the Play Store's billing service. */
	public static synchronized IInAppBillingService connect(Context context) {
		if (instance == null) {
			instance = new IInAppBillingService();
		}
		return instance;
	}

	/** For tests only: records that the product was bought. */
	public static synchronized void addPurchase(String sku) {
		purchases.put(sku, true);
	}

	/** For tests only: forgets the purchases a test recorded. */
	public static synchronized void clearPurchases() {
		purchases.clear();
	}

	/** Answers DETAILS_LIST with the listing JSON of each asked product the store knows. */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
		for (String[] p : PRODUCTS) {
			if (asked != null && asked.contains(p[0])) {
				try {
					details.add(new JSONObject().put("productId", p[0]).put("type", type).put("price", p[1])
							.put("title", p[2]).put("description", p[3]).toString());
				} catch (JSONException e) {
				}
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/** Answers INAPP_PURCHASE_ITEM_LIST with the bought products: none, unless a test added one. */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items;
		synchronized (IInAppBillingService.class) {
			items = new ArrayList<String>(purchases.keySet());
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		return b;
	}

	/** Buying is not available here. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		return b;
	}
}
