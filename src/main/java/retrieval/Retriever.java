/*
 * Sends the requested ids to getSkuDetails in one request bundle, with API version 3. Each
 * returned JSON entry is parsed into SkuDetails and cached under sku: plus its productId, and the
 * list comes back in reply order. A null or non-zero reply throws IllegalStateException. A
 * malformed entry throws JSONException, which stops the entries after it.
 */
package retrieval;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import billing.SkuType;

import com.android.vending.billing.IInAppBillingService;

import entity.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import storage.Store;

/**
 * Retrieves products' details from Bazaar's billing service and keeps each in the shared cache by id.
 */
public final class Retriever {
    private final Context context;
    private final Store cache;

    public Retriever(Context context, Store cache) {
        this.context = context;
        this.cache = cache;
    }

    public final List<SkuDetails> skuDetails(IInAppBillingService service, SkuType type, List<String> ids)
            throws RemoteException, JSONException {
        Bundle request = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes that type.
        request.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(ids));
        Bundle reply = service.getSkuDetails(3, this.context.getPackageName(), type.getValue(), request);
        if (reply == null || reply.getInt("RESPONSE_CODE", -1) != 0) {
            throw new IllegalStateException("Bazaar could not list the products");
        }
        List<SkuDetails> details = new ArrayList<>();
        ArrayList<String> list = reply.getStringArrayList("DETAILS_LIST");
        // An absent details list gives an empty result rather than an error.
        if (list != null) {
            for (String json : list) {
                SkuDetails item = new SkuDetails(json);
                this.cache.put("sku:" + item.getSku(), item);
                details.add(item);
            }
        }
        return details;
    }
}
