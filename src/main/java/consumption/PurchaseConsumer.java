package consumption;

import android.content.Context;

import storage.Store;

/**
 * Consumes one-time purchases. The facade sells subscriptions only, which Bazaar never consumes, so
 * nothing here is called yet; it holds the parts a consumption needs.
 */
public final class PurchaseConsumer {
    private final Context context;
    private final Store cache;

    public PurchaseConsumer(Context context, Store cache) {
        this.context = context;
        this.cache = cache;
    }
}
