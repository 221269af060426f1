/*
 * Tests the SmartFitPremium billing module against the BazaarStandIn billing service. It covers
 * the product catalog, behaviour when the store app is missing, restoring purchases, the subscribe
 * flow and its single-purchase guard, and opening the store. Each call goes through AppTest.call
 * or Host.invoke/Host.await, and its "resolve"/"reject" string is compared with what is expected.
 * BazaarStandIn.addPurchase and answerPaid set up what the service returns before the call that
 * reads it.
 */
package com.seldedor.smartfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import bazaarstandin.BazaarStandIn;
import com.seldedor.smartfit.host.Host;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class BazaarTest extends AppTest {
  /**
   * A 64-character lowercase hex account id (16 characters repeated 4 times); subscribe accepts
   * this and refuses "NOT-AN-ACCOUNT".
   */
  private static final String ACCOUNT = "0123456789abcdef".repeat(4);
  private static final String PURCHASE = "{\"productId\":\"smartfit_premium_monthly\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";

  /**
   * Removes the store package and also makes its billing bind action unbindable, so both the
   * package lookup and the service connection fail.
   */
  private void uninstallBazaar() {
    shadowOf(app.getPackageManager()).removePackage(BazaarStandIn.PACKAGE);
    shadowOf(app).declareActionUnbindable("ir.cafebazaar.pardakht.InAppBillingService.BIND");
  }

  @Test
  public void productsComeFromBazaarsCatalog() throws Exception {
    // substring(8) strips the "resolve " prefix, leaving the product JSON.
    JSONObject product = new JSONObject(call("SmartFitPremium", "queryProduct", "smartfit_premium_monthly").substring(8));
    assertEquals("smartfit_premium_monthly", product.getString("productId"));
    assertEquals("SmartFit AI Premium, monthly", product.getString("title"));
    // The price is read from the first phase of the first offer.
    assertEquals("290,000 Rial", product.getJSONArray("offers").getJSONObject(0).getJSONArray("phases").getJSONObject(0).getString("price"));
    assertEquals("reject product_unavailable Subscription is not available in Bazaar", call("SmartFitPremium", "queryProduct", "nothing"));
  }

  @Test
  public void withoutBazaarEveryQueuedCallIsUnavailable() throws Exception {
    uninstallBazaar();
    // Both calls are started before either is awaited, so both are queued while the billing
    // connection is still failing.
    Host.Call query = Host.invoke(Host.context(activity()), "SmartFitPremium", "queryProduct", List.of("smartfit_premium_monthly"));
    Host.Call restore = Host.invoke(Host.context(activity()), "SmartFitPremium", "restorePurchases", List.of());
    assertTrue(Host.await(activity(), query, 10_000).startsWith("reject billing_unavailable"));
    assertTrue(Host.await(activity(), restore, 10_000).startsWith("reject billing_unavailable"));
    // openStore rejects with its own bazaar_unavailable code, not billing_unavailable, when the
    // store app is missing.
    assertEquals("reject bazaar_unavailable Install or update Cafe Bazaar to manage subscriptions", call("SmartFitPremium", "openStore"));
  }

  @Test
  public void onlyVerifiedPurchasesAreRestored() throws Exception {
    assertEquals("resolve []", call("SmartFitPremium", "restorePurchases"));
    // The purchase is given a signature string, yet the restore that follows still returns an
    // empty list.
    BazaarStandIn.addPurchase(PURCHASE, "c2lnbmF0dXJl");
    assertEquals("resolve []", call("SmartFitPremium", "restorePurchases"));
  }

  @Test
  public void subscribingOpensBazaarsPaymentScreen() throws Exception {
    // A malformed account id is refused with account_required before any payment screen opens.
    assertEquals("reject account_required Sign in and open the app before subscribing",
        call("SmartFitPremium", "subscribe", "smartfit_premium_monthly", "base", "NOT-AN-ACCOUNT"));
    // When no purchase answer has been set up, the payment flow ends as purchase_cancelled.
    assertEquals("reject purchase_cancelled Purchase cancelled", call("SmartFitPremium", "subscribe", "smartfit_premium_monthly", "base", ACCOUNT));
    // Even with a paid answer queued, the subscribe call is expected to fail as purchase_failed.
    BazaarStandIn.answerPaid(PURCHASE, "c2lnbmF0dXJl");
    assertEquals("reject purchase_failed Bazaar could not complete payment", call("SmartFitPremium", "subscribe", "smartfit_premium_monthly", "base", ACCOUNT));
  }

  @Test
  public void aSecondPurchaseWaitsForTheFirst() throws Exception {
    Host.Call first = Host.invoke(Host.context(activity()), "SmartFitPremium", "subscribe", List.of("smartfit_premium_monthly", "base", ACCOUNT));
    // Idles the main looper every 5 ms, for up to 10 s, until the first subscribe has launched the
    // payment screen through an intent sender.
    for (long deadline = System.currentTimeMillis() + 10_000; shadowOf(activity()).getLastIntentSenderRequest() == null
        && System.currentTimeMillis() < deadline; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(shadowOf(activity()).getLastIntentSenderRequest());
    // While the first purchase is still open, a second subscribe is refused at once with
    // billing_busy.
    assertEquals("reject billing_busy A purchase is already in progress", call("SmartFitPremium", "subscribe", "smartfit_premium_monthly", "base", ACCOUNT));
    // The first purchase still finishes, as purchase_cancelled, after the busy refusal.
    assertEquals("reject purchase_cancelled Purchase cancelled", Host.await(activity(), first, 10_000));
  }

  @Test
  public void openStoreStartsBazaar() throws Exception {
    assertEquals("resolve true", call("SmartFitPremium", "openStore"));
    // The started activity's component must belong to the BazaarStandIn package.
    assertEquals(BazaarStandIn.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
  }
}
