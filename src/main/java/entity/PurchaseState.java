package entity;

/**
 * Bazaar's purchaseState: 0 is purchased, anything else refunded.
 */
public enum PurchaseState {
    PURCHASED,
    REFUNDED
}
