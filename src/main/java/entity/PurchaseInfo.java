/*
 * Parses Bazaar's purchase JSON once in the constructor. The raw text and signature are kept
 * beside the parsed fields, so the signature can be checked over exactly the text it was made on.
 */
package entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Bazaar reports it: its JSON (originalJson) and the signature over that JSON.
 */
public final class PurchaseInfo {
    private final String purchaseToken;
    private final String productId;
    private final PurchaseState purchaseState;
    private final String originalJson;
    private final String dataSignature;

    public PurchaseInfo(String originalJson, String dataSignature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        // getString throws JSONException when purchaseToken or productId is missing, so no such
        // purchase is built, and the verifier returns null for it.
        this.purchaseToken = json.getString("purchaseToken");
        this.productId = json.getString("productId");
        // A missing purchaseState counts as 0. Example: 0 gives PURCHASED, while 1 or 2 give
        // REFUNDED.
        this.purchaseState = json.optInt("purchaseState", 0) == 0 ? PurchaseState.PURCHASED : PurchaseState.REFUNDED;
        this.originalJson = originalJson;
        this.dataSignature = dataSignature;
    }

    public final String getPurchaseToken() {
        return this.purchaseToken;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final PurchaseState getPurchaseState() {
        return this.purchaseState;
    }

    public final String getOriginalJson() {
        return this.originalJson;
    }

    public final String getDataSignature() {
        return this.dataSignature;
    }
}
