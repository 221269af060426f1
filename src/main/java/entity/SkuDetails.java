/*
 * Parses one product JSON from Bazaar's details list. productId is required, so its absence throws
 * JSONException; title and price fall back to empty strings when absent.
 */
package entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Bazaar lists them.
 */
public final class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        this.sku = details.getString("productId");
        this.title = details.optString("title");
        this.price = details.optString("price");
    }

    public final String getSku() {
        return this.sku;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getPrice() {
        return this.price;
    }
}
