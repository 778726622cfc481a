// Stand-in for Google Play's in-app billing service (IInAppBillingService, API version 3), which
// the Play Store app provides on a device. For tests only; registered with Robolectric by install().
package com.obterex.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unpaid by default: a checkout ends as the user's cancel and nothing is owned. A test makes it
 * paid with setPaidSigner; then each buy makes a signed purchase that is owned until consumed,
 * and own() adds a purchase made elsewhere.
 */
public class BillingServiceStub extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";

    /** A product offered by the store. */
    public static class Product {
        final String productId;
        final String type;
        final long priceAmountMicros;
        final String priceCurrencyCode;
        final String title;
        final String price;

        public Product(String productId, String type, long priceAmountMicros, String priceCurrencyCode,
                       String title, String price) {
            this.productId = productId;
            this.type = type;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.title = title;
            this.price = price;
        }
    }

    /** An owned purchase: item type, purchase JSON and its signature. */
    private static class Owned {
        final String type;
        final String sku;
        final String json;
        final String signature;

        Owned(String type, String sku, String json, String signature) {
            this.type = type;
            this.sku = sku;
            this.json = json;
            this.signature = signature;
        }
    }

    private final List<Product> products;
    private final Map<String, Owned> owned = new LinkedHashMap<>();
    private PrivateKey paidSigner;
    private Owned lastBuy;
    private int orderCount;

    public BillingServiceStub(List<Product> products) {
        this.products = new ArrayList<>(products);
    }

    /**
     * Makes the billing service bindable in Robolectric, as the Play Store app would on a device.
     */
    public static void install(Application app, BillingServiceStub stub) {
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = VENDING_PACKAGE;
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(VENDING_PACKAGE, info.serviceInfo.name), stub);
    }

    /** With a key, buys are paid and purchases are signed SHA1withRSA with it; null makes it unpaid. */
    public synchronized void setPaidSigner(PrivateKey key) {
        this.paidSigner = key;
    }

    /** The activity result code the last checkout ends with: RESULT_OK if paid, else RESULT_CANCELED. */
    public synchronized int checkoutResultCode() {
        return lastBuy != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The result data the last checkout delivers: the signed purchase if paid, else a user cancel. */
    public synchronized Intent checkoutData() {
        if (lastBuy == null) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", lastBuy.json)
                .putExtra("INAPP_DATA_SIGNATURE", lastBuy.signature);
    }

    /** Ends the checkout the activity started last by calling its onActivityResult. */
    public void finishCheckout(Activity activity) {
        int requestCode = Shadows.shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Shadows.shadowOf(activity).callOnActivityResult(requestCode, checkoutResultCode(), checkoutData());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        try {
            for (Product p : products) {
                if (p.type.equals(type) && ids != null && ids.contains(p.productId)) {
                    details.add(new JSONObject().put("productId", p.productId).put("type", p.type)
                            .put("price", p.price).put("price_amount_micros", p.priceAmountMicros)
                            .put("price_currency_code", p.priceCurrencyCode).put("title", p.title).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle result = new Bundle();
        if (products.stream().noneMatch(p -> p.productId.equals(sku) && p.type.equals(type))) {
            result.putInt("RESPONSE_CODE", 4); // ITEM_UNAVAILABLE
            return result;
        }
        if (owned.values().stream().anyMatch(o -> o.sku.equals(sku))) {
            result.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
            return result;
        }
        lastBuy = paidSigner == null ? null : pay(packageName, sku, type, developerPayload);
        Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage(VENDING_PACKAGE)
                .putExtra("sku", sku);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                checkout, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /** Makes a signed purchase and owns it. */
    private Owned pay(String packageName, String sku, String type, String developerPayload) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format("GPA.0000-0000-0000-%05d", ++orderCount))
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token);
            if ("subs".equals(type)) {
                json.put("autoRenewing", true);
            }
            own(type, json);
            return owned.get(token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Owns a purchase made elsewhere (e.g. on another device), signed with the paid signer; it
     * replaces an owned purchase with the same purchaseToken.
     */
    public synchronized void own(String type, JSONObject purchase) {
        try {
            String data = purchase.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(paidSigner);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            owned.put(purchase.getString("purchaseToken"), new Owned(type, purchase.getString("productId"),
                    data, Base64.getEncoder().encodeToString(signer.sign())));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned o : owned.values()) {
            if (o.type.equals(type)) {
                skus.add(o.sku);
                data.add(o.json);
                signatures.add(o.signature);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Owned o = owned.get(purchaseToken);
        if (o == null || !"inapp".equals(o.type)) {
            return 8; // ITEM_NOT_OWNED
        }
        owned.remove(purchaseToken);
        return 0;
    }
}
