/*
 * Calls the billing service held by the tracker, with API version 3 and the package name the
 * caller passes. purchases pages through getPurchases with continuation tokens and verifies each
 * entry against the configured security check. It drops entries that fail, stores the list under a
 * key per SKU type and returns it. buyIntent asks for the pending intent that the orchestrator
 * launches. Both throw when the service or a reply is missing or the response code is non-zero,
 * and a RemoteException passes through.
 */
package repository;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import billing.SkuType;

import com.android.vending.billing.IInAppBillingService;

import config.BillingConfig;

import entity.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;

import request.PurchaseRequest;

import storage.Store;

import tracking.Tracker;

import verification.Verifier;

/**
 * Purchases and buy intents from the connected billing service. Only purchases whose signature verifies
 * against the configured key are reported; the last list is kept in the shared cache.
 */
public final class BillingRepository {
    private final Tracker tracker;
    private final Verifier verifier;
    private final BillingConfig config;
    private final Store cache;

    public BillingRepository(Tracker tracker, Verifier verifier, BillingConfig config, Store cache) {
        this.tracker = tracker;
        this.verifier = verifier;
        this.config = config;
        this.cache = cache;
    }

    public final IInAppBillingService service() {
        IInAppBillingService service = this.tracker.getService();
        // Null before a connection is recorded or after one is torn down, so any call made then
        // throws here.
        if (service == null) {
            throw new IllegalStateException("Bazaar billing is not connected");
        }
        return service;
    }

    public final List<PurchaseInfo> purchases(String packageName, SkuType type) throws RemoteException {
        List<PurchaseInfo> purchases = new ArrayList<>();
        // Null asks for the first page; each reply's token asks for the next.
        String token = null;
        do {
            Bundle reply = service().getPurchases(3, packageName, type.getValue(), token);
            // A null reply or a non-zero RESPONSE_CODE aborts the whole listing. Pages already
            // read are discarded and the cache is left unchanged.
            if (reply == null || reply.getInt("RESPONSE_CODE", -1) != 0) {
                throw new IllegalStateException("Bazaar could not list the purchases");
            }
            ArrayList<String> data = reply.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = reply.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Entries are paired by index, each data string with its signature. A page missing
            // either list contributes nothing.
            for (int index = 0; data != null && signatures != null && index < data.size(); index++) {
                PurchaseInfo purchase = this.verifier.verifiedPurchase(
                        this.config.getSecurityCheck(), data.get(index), signatures.get(index));
                if (purchase != null) {
                    purchases.add(purchase);
                }
            }
            token = reply.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null && !token.isEmpty());
        // Stored under purchases: plus the type's value, replacing the previous list for that
        // type.
        this.cache.put("purchases:" + type.getValue(), purchases);
        return purchases;
    }

    public final PendingIntent buyIntent(String packageName, SkuType type, PurchaseRequest request)
            throws RemoteException {
        Bundle reply = service().getBuyIntent(3, packageName, request.getProductId(), type.getValue(),
                request.getPayload());
        // reply is checked before getParcelable, so a null reply reaches the throw instead of a
        // NullPointerException.
        PendingIntent intent = reply == null ? null : reply.getParcelable("BUY_INTENT");
        if (intent == null || reply.getInt("RESPONSE_CODE", -1) != 0) {
            throw new IllegalStateException("Bazaar gave no buy intent");
        }
        return intent;
    }
}
