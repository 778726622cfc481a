/*
 * Holds one Google Play purchase: the constructor keeps the item type, the raw JSON and its
 * signature, and copies the fields it reads from that JSON into final fields that only getters
 * expose.
 */
package com.obterex.sdk.payment.googleiab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app or subscription purchase, parsed from the purchase JSON that Google Play signs.
 * Equality is object identity.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;
    /**
     * The raw JSON and the signature are kept verbatim, because the signature covers exactly these
     * bytes.
     */
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString and optLong give "" and 0 for absent keys, so {"productId":"gem"} yields sku
        // "gem", orderId "" and purchaseTime 0; malformed JSON throws JSONException and no object
        // is made.
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.developerPayload = o.optString("developerPayload");
        // token falls back to purchaseToken when token is absent; {"purchaseToken":"t1"} yields
        // "t1", and with neither key the token is "".
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
