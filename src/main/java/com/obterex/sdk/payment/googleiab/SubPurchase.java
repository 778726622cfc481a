/*
 * A plain serializable holder of an order id, a product id and a purchase date, filled through
 * setters; its fields start as null, null and 0.
 */
package com.obterex.sdk.payment.googleiab;

import java.io.Serializable;

/**
 * A subscription purchase already accepted by the payment server, kept in local storage.
 */
public class SubPurchase implements Serializable {
    /**
     * A fixed serialVersionUID lets stored copies deserialize after compatible class changes;
     * changing it makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String productId;
    private long purchaseDate;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
}
