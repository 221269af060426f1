package request;

/**
 * A product to buy, and the developer payload that Bazaar hands back with the purchase.
 */
public final class PurchaseRequest {
    private final String productId;
    private final String payload;

    public PurchaseRequest(String productId, String payload) {
        this.productId = productId;
        this.payload = payload;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getPayload() {
        return this.payload;
    }
}
