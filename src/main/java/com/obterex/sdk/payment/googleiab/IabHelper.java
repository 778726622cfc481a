/*
 * Wraps the Google Play billing service: startSetup binds it into mService, and the query,
 * purchase and consume methods then call that binder. Only one async operation runs at a time,
 * tracked in asyncOperation: flagStartAsync throws if one is running, and each path clears it
 * before calling its listener. Inventory reads and consumptions run on new threads and post their
 * listeners to the main looper. A purchase flow opens Play's checkout from an Activity and ends
 * when the caller forwards the activity result to handleActivityResult, matched by request code.
 * Purchase data is kept only when Security verifies its signature.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3): setup, owned purchases,
 * purchase flows and consumption. Results of async operations arrive on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Package-private because IabResult.isSuccess compares against it.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The codes from here down are made by this helper and not returned by the service; they are
     * negative, unlike the OK (0) and BILLING_UNAVAILABLE (3) codes above.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Passed to the service as the item type, and stored in each Purchase built from that type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    /**
     * Keys read from the service's reply bundles and from the checkout's result Intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /** Called when setup finishes. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Called when the owned purchases have been read. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** Called when a purchase flow finishes; purchase is null on failure. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Called when a consumption finishes. */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The connected billing service, null before setup and after dispose. */
    public volatile IInAppBillingService mService;

    private final Context context;
    private final String signatureBase64;
    /**
     * Posts listener callbacks from the worker threads onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection serviceConn;
    private boolean debugLog;
    /**
     * Name of the running async operation, or null when idle; it is volatile because worker
     * threads clear it while other threads read it.
     */
    private volatile String asyncOperation;
    /**
     * requestCode, purchasingItemType and purchaseListener describe the pending purchase flow:
     * launchFlow sets them and handleActivityResult reads them.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so binding and unbinding use the same long-lived
        // context and no passed Activity is held.
        this.context = ctx.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLog = enable;
    }

    /**
     * Binds the billing service and checks in-app billing support. The listener gets
     * BILLING_UNAVAILABLE (3) when no billing service can be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // setPackage makes the intent explicit, which bindService requires on Android 5.0 and
        // later.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // When no matching service exists, the listener gets code 3 at once and no bind is tried.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // mService is set before the support check, so it stays set even if the check
                // reports an error.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A reply of 0 gives "Setup successful."; any other code, for example 3, is
                    // passed on with the error message.
                    response = mService.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing service connected, isBillingSupported: " + response);
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only mService is cleared; serviceConn is kept, so dispose still unbinds.
                mService = null;
            }
        };
        // serviceConn is stored only when the bind succeeds, so dispose unbinds only a connection
        // that was bound.
        if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            serviceConn = conn;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; unbindService may throw IllegalArgumentException. */
    public void dispose() {
        // All fields are cleared before unbindService, so they are already reset even if that call
        // throws.
        ServiceConnection conn = serviceConn;
        serviceConn = null;
        mService = null;
        purchaseListener = null;
        if (conn != null) {
            context.unbindService(conn);
        }
    }

    /** Marks the running async operation as ended, so that a new one may start. */
    public void flagEndAsync() {
        // Also called on every path that finishes an operation, before its listener runs, so the
        // listener may start the next operation.
        asyncOperation = null;
    }

    private void flagStartAsync(String operation) {
        // For example, calling consumeAsync while an inventory read runs throws
        // IllegalStateException naming both operations.
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    /** Reads the owned in-app items and subscriptions on a worker thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The flag is set on the caller's thread before the worker starts, so a clashing second
        // call fails at once in the caller.
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // Subscriptions are read only after the in-app read succeeds, so the result
                    // carries the first failing code.
                    response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                }
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            // The flag is cleared before the post, so the listener can start another operation on
            // the main thread.
            flagEndAsync();
            final IabResult finalResult = result;
            // The inventory is passed even on failure and may hold the purchases from pages read
            // before the error.
            mainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        }).start();
    }

    /** Adds the owned purchases of one type whose signature verifies; returns the response code. */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // A null token asks for the first page; each later page is requested with the token from
        // the one before.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // All three lists must be present; for example, a reply without the signature list
            // gives -1002.
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are read index by index; the item list is checked for
            // presence only.
            for (int i = 0; i < dataList.size(); i++) {
                String data = dataList.get(i);
                String signature = signatureList.get(i);
                // An item whose signature fails is logged and dropped, and the query still
                // succeeds.
                if (Security.verifyPurchase(signatureBase64, data, signature)) {
                    inventory.addPurchase(new Purchase(itemType, data, signature));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + data);
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Starts the checkout of an in-app item; the result comes through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /** Starts the checkout of a subscription; the result comes through handleActivityResult. */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchFlow(Activity act, String sku, String itemType, int requestCode,
                            OnIabPurchaseFinishedListener listener, String extraData) {
        // Every failure path below clears the flag; on success it stays set until
        // handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before the checkout starts, because handleActivityResult matches on them.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            // The listener was already stored, so it is cleared to stop a later result with this
            // request code from being taken as a pending flow.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // Only getBuyIntent throws this, before any flow state is stored, so only the flag
            // needs clearing.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Finishes a purchase flow from the checkout's activity result.
     *
     * @return false when the result is not for the running purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Returning false lets the caller hand the result to other handlers.
        if (requestCode != this.requestCode || listener == null) {
            return false;
        }
        // Both are cleared before any callback, so a repeated result is ignored and the listener
        // may start another operation.
        purchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK, so RESULT_OK without a code takes the success
        // path.
        int response = getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // purchasingItemType, saved in launchFlow, marks the purchase as inapp or subs.
                purchase = new Purchase(purchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // The purchase is parsed first so that the failure message can name its SKU.
            if (!Security.verifyPurchase(signatureBase64, purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** Consumes an in-app purchase on a worker thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        new Thread(() -> {
            IabResult result;
            try {
                // Uses the token parsed into the Purchase, which is "" when its JSON had neither
                // token key.
                int response = mService.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
            }
            flagEndAsync();
            final IabResult finalResult = result;
            mainHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
        }).start();
    }

    /** RESPONSE_CODE of a bundle (Integer or Long); a missing code means OK. */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle is treated as a missing code, so both give 0.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Integer 5 and Long 5L both give 5; a code of any other type gives -1002.
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
