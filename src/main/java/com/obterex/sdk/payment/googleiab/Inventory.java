package com.obterex.sdk.payment.googleiab;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases owned by the user, as read from Google Play.
 */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }
}
