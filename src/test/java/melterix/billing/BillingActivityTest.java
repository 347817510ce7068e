/*
 * Robolectric tests of BillingActivity's entitlement checks and its product screen. Purchases are
 * added through IInAppBillingService.addPurchase and cleared after every test, so each test starts
 * with nothing bought.
 */
package melterix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tr.com.ea.a.a.mm.R;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	@After
	public void tearDown() {
		// Without this, the SKU_GOLD purchase from the first test would make a later test see a
		// premium user.
		IInAppBillingService.clearPurchases();
	}

	@Test
	public void nothingBoughtAnswersAsUnpaid() {
		Context c = RuntimeEnvironment.getApplication();
		assertTrue(BillingActivity.hasNoPurchases(c));
		assertTrue(BillingActivity.isFreeUser(c));
		assertFalse(BillingActivity.isPremium(c));
		assertFalse(BillingActivity.isLegacyUser(c));
		assertFalse(BillingActivity.isEntitled(c));
		assertFalse(BillingActivity.isHdEnabled(c));

		// A single SKU_GOLD purchase is enough to turn on both isPremium and isHdEnabled.
		IInAppBillingService.addPurchase(BillingActivity.SKU_GOLD);
		assertFalse(BillingActivity.hasNoPurchases(c));
		assertTrue(BillingActivity.isPremium(c));
		assertTrue(BillingActivity.isHdEnabled(c));
	}

	@Test
	public void screenListsTheProductsAndCannotBuy() {
		BillingActivity a = Robolectric.setupActivity(BillingActivity.class);
		ListView list = a.findViewById(R.id.products);
		assertEquals(2, list.getAdapter().getCount());
		// The label is the product name, two spaces, then the price.
		assertEquals("pro  $2.99", list.getAdapter().getItem(0));
		// A click on row 0 passes a null view; the test expects a toast, not a purchase.
		list.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
		// The failed buy leaves the user free.
		assertTrue(BillingActivity.isFreeUser(a));
	}
}
