package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ObjectSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexGoogleiabHelper extends BasePaymentHelper {

    /**
     * SDK tag for logging
     */
    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();

    /**
     * The singleton instance of this class.
     */
    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();

    /**
     * The maximum number of attempts to send a purchase to the payment server.
     */
    private static final int RESEND_TIME = 3;

    /**
     * The request code for launching a Google purchase flow
     */
    private static final int RC_REQUEST = 10001;


    /**
     * The version of the Google Billing API
     */
    private static final int API_VERSION = 3;

    /**
     * The common product type of Google Play IAB, by this type we can get
     * information about products and make purchases.
     */
    private static final String PRODUCT_TYPE = "inapp";

    private static final String PRODUCT_TYPE_SUBS = "subs";

    private static final String KEY_GOOGLE_SUBS_LIST = "google_purchase_subscription_list";

    /**
     * Defines an interface of methods to be implemented to receive
     * product information, purchase result, and exception.
     */
    public interface Delegate {

        /**
         * Called when ObterexGoogleiabHelper initialized successfully
         *
         * @param allProducts the information of all configured products retrieved from Google Play,
         *                    in JSONArray format.
         */
        void onInitializeSuccess(JSONArray allProducts);

        /**
         * Called when ObterexGoogleiabHelper failed to initialize.
         */
        void onInitializeError(ObterexError error);

        /**
         * Called when purchase succeeded
         *
         * @param productId productId: The product identifier (the SKU defined in Google Play).
         * @param throughCargo throughCargo: The through cargo passes to server side.
         */
        void onPurchaseSuccess(String productId, String throughCargo);

        /**
         * Called when purchase error
         *
         * @param error The error code.
         */
        void onPurchaseError(ObterexError error);
    }

    /**
     * The delegate for receiving purchase result, product information, and exception.
     */
    private Delegate delegate;

    /**
     * The configured product ids, set in initialize
     */
    private JSONArray productIds;

    /**
     * The public key from the configuration, set in initialize
     */
    private String base64EncodedPublicKey;

    /**
     * The payment app id from the configuration, set in initialize
     */
    private String paymentAppId;

    /**
     * The payment server url, set in initialize
     */
    private String paymentServerUrl;

    /**
     * The server id passed to buy, sent as appservid
     */
    private String requestServerId;

    /**
     * The JSONArray type information of all configured products, it contains all the
     * product information retrieved from Google Play and map to a JSONArray.
     */
    private JSONArray skuDetails;

    /**
     * The Google Iab Helper instance
     */
    private IabHelper iabHelper;

    /**
     * HashMap to save the resend counter when send purchase request to payment server failed
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<>();

    /**
     * The map of productId to sku details, this is set after Google Play Services successfully
     * retreive the information.
     */
    private HashMap<String, SKU> skus = new HashMap<>();

    /**
     * The map of subscription productId to the original purchase json of the owned subscription.
     */
    private HashMap<String, String> subslist = new HashMap<>();


    /**
     * The indicator of success initialized or not
     */
    private boolean helperStarted;

    /**
     * The indicator of whether owned purchases have been checked, so subscription status can be queried
     */
    private boolean canCheckSubsStatus = false;

    /**
     * Gets the singleton instance of this helper class
     *
     * @return the singleton instance
     */
    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }

    /**
     * Initialize the Obterex Google Iab Helper
     *
     * @param config The Google Iab configuration dictionary.
     * @throws Exception if a required configuration entry is missing
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        // Runs only once. Later calls keep the first configuration even if it differs.
        // base64_encoded_public_key, payment_app_id and products are required, and
        // config.getString throws when one is missing.
        if (!isHelperInitialized()) {
            this.base64EncodedPublicKey = config.getString("base64_encoded_public_key");
            this.paymentAppId = config.getString("payment_app_id");
            // A global payment endpoint overrides payment_server_url, which is then not required.
            if (ObterexSdk.paymentServerEndpoint != null) {
                this.paymentServerUrl = ObterexSdk.paymentServerEndpoint;
            } else {
                this.paymentServerUrl = config.getString("payment_server_url");
            }
            this.productIds = config.getJSONArray("products");
            this.helperConfig = config;
            this.helperInitialized = true;
        }
    }

    /**
     * Indicates whether this helper can make purchase request
     *
     * @return the result
     */
    @Override
    public boolean canMakePurchases() {
        return this.helperStarted;
    }

    /**
     * Sets the delegate for receiving purchase result, product information, and exception.
     *
     * @param delegate the delegate to receive callbacks
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Starts Obterex Google Iab Helper. It will try to initialize the connection between the application
     * and Google Play Service, retrieve product information, check unfinished orders and finish them.
     * Setup and product retrieval run on background threads. Once all is finished, the delegate's onInitializeSuccess
     * or onInitializeError method will be invoked.
     */
    public void startHelper() {
        // The Handler uses the activity's main looper, so the setup result and product callbacks
        // are delivered on the main thread. The activity must exist when this is called.
        Activity activity = ContextUtils.getCurrentActivity();
        iabHelper = new IabHelper(activity, this.base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);

        final Handler handler = new Handler(activity.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                try {
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(final IabResult result) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Products are loaded only after setup succeeds, because
                                    // getSkuDetails uses the connected billing service.
                                    if (result.isSuccess()) {
                                        // Get product details from Google Play
                                        getProductsInfo();
                                    } else {
                                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    }
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "Failed to start helper");
                            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Gets product information and get sku details for subscription
     *
     * @return null
     */
    private JSONArray getProductsInfo() {
        // Runs the blocking product queries on a new thread and posts the outcome to the main
        // thread. The return value is always null, and the results arrive through the delegate.
        final Activity activity = ContextUtils.getCurrentActivity();
        final Handler handler = new Handler(activity.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> itemIdList = new ArrayList<String>();
                    JSONArray allItemDetails = new JSONArray();
                    for (int i = 0; i < productIds.length(); i++) {
                        itemIdList.add(productIds.getString(i));
                        // Each query to getSkuDetails carries at most 20 ids. For example, 45
                        // configured ids give batches of 20, 20 and 5, and the last batch is sent
                        // by the check after the loop.
                        if (itemIdList.size() == 20) {
                            getSkuDetails(allItemDetails, itemIdList);
                            itemIdList.clear();
                        }
                    }
                    if (itemIdList.size() != 0) {
                        getSkuDetails(allItemDetails, itemIdList);
                    }
                    Log.i(LOG_TAG, "Retrieved products information, count: " + allItemDetails.length());
                    Log.i(LOG_TAG, allItemDetails.toString(2));
                    try {
                        skuDetails = new JSONArray();
                        for(int i =0;i<allItemDetails.length();i++){
                            skuDetails.put(allItemDetails.get(i));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (skuDetails == null) {
                                    Log.e(LOG_TAG, "Could not retrieve products info, failed to start helper");
                                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                } else {
                                    // helperStarted becomes true before the inventory check. buy
                                    // is therefore accepted even while unfinished purchases are
                                    // still being sent.
                                    helperStarted = true;
                                    Log.i(LOG_TAG, "Helper started");
                                    if (skuDetails != null) {
                                        // The inventory check is started before
                                        // onInitializeSuccess and finishes asynchronously.
                                        checkOngoingPurchases();
                                        delegate.onInitializeSuccess(skuDetails);
                                    } else {
                                        Log.e(LOG_TAG, "Failed to retrieve products information");
                                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                }
            }
        }).start();
        return null;
    }

    /**
     * Queries Google Play for the in-app and subscription details of the given product ids
     *
     * @param allItemDetails receives the retrieved product details
     * @param itemIdList the product ids to query
     */
    private void getSkuDetails(JSONArray allItemDetails, ArrayList<String> itemIdList) {
        final Activity activity = ContextUtils.getCurrentActivity();
        String packageName = DeviceUtils.getPackageName(activity);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", itemIdList);
        try {
            // A blocking call to the billing service, which is why getProductsInfo runs on a
            // worker thread. Each id batch is queried twice, first as "inapp" and then as "subs",
            // and both result lists are added to the same array. An exception in the first query
            // also skips the second.
            Bundle skuDetails = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE, querySkus);
            if (skuDetails.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                JSONArray items = new JSONArray(skuDetails.get("DETAILS_LIST").toString());
                for (int i = 0; i < items.length(); ++i) {
                    allItemDetails.put(items.get(i));
                    try {
                        String productId = items.getJSONObject(i).getString("productId");
                        long amountMicros = items.getJSONObject(i).getLong("price_amount_micros");
                        String currencyCode = items.getJSONObject(i).getString("price_currency_code");
                        String type = items.getJSONObject(i).getString("type");
                        // The price is stored in currency units. For example, 990000 micros
                        // becomes 0.99. The type stored here decides in buy whether a subscription
                        // or an in-app flow is launched. An item that fails to parse still goes
                        // into allItemDetails but gets no entry in skus.
                        skus.put(productId, new SKU(amountMicros / 1000000.0, currencyCode,type));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            } else {
                Log.e(LOG_TAG, "Failed to retrieve products information.");
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexGoogleiabHelper] getSkuDetails productDetails RESPONSE_CODE != 0 ");
            }
            Bundle skuDetailsSub = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE_SUBS, querySkus);
            if (skuDetailsSub.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                JSONArray items = new JSONArray(skuDetailsSub.get("DETAILS_LIST").toString());
                for (int i = 0; i < items.length(); ++i) {
                    allItemDetails.put(items.get(i));
                    try {
                        String productId = items.getJSONObject(i).getString("productId");
                        long amountMicros = items.getJSONObject(i).getLong("price_amount_micros");
                        String currencyCode = items.getJSONObject(i).getString("price_currency_code");
                        String type = items.getJSONObject(i).getString("type");
                        skus.put(productId, new SKU(amountMicros / 1000000.0, currencyCode,type));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            } else {
                Log.e(LOG_TAG, "Failed to retrieve products information.");
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexGoogleiabHelper] getSkuDetails productDetailsSubs RESPONSE_CODE != 0 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                    "[ObterexGoogleiabHelper] getSkuDetails exception = " + e.toString());
        }
    }

    /**
     * Queries the owned purchases from Google Play after products are loaded. Unconsumed in-app
     * items are sent again so they can be consumed, and owned subscriptions are recorded and, if
     * still renewing and not already recorded locally, sent.
     */
    private void checkOngoingPurchases() {
        try {
            iabHelper.flagEndAsync();
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isSuccess()) {
                        List<Purchase> purchaseList = inventory.getAllPurchases();
                        if (purchaseList.size() > 0) {
                            Log.i(LOG_TAG, "Unfinished purchase found, try to consume");
                            for (Purchase p : purchaseList) {
                                String originalJson = p.getOriginalJson();
                                Log.i(LOG_TAG, "autoRenewing:" + originalJson);


                                // 可做退订验证
                                if ((p.getItemType().equals(PRODUCT_TYPE_SUBS)) && originalJson != null) {
                                    // subslist is filled only here. getSubsForProductId reads it,
                                    // so it reports false until this inventory query has run.
                                    subslist.put(p.getSku(), originalJson);
                                    // A plain substring test on the original JSON. It only matches
                                    // the compact form with no space after the colon. A
                                    // subscription that no longer auto-renews is kept in subslist
                                    // but is not sent to the server.
                                    if (originalJson.contains("\"autoRenewing\":false")) {
                                        Log.i(LOG_TAG, "autoRenewing:false");
                                        continue;
                                    }
                                }

                                // 做购买验证
                                if ((p.getItemType().equals(PRODUCT_TYPE_SUBS)) && isInPurchaseListSP(p)) {
                                    Log.i(LOG_TAG, "purchase not sendRequest");
                                    continue;
                                }else {
                                    sendRequest(p);
                                }

                            }
                            // Set only when the inventory holds at least one purchase. It stays
                            // false when the query fails or nothing is owned.
                            canCheckSubsStatus = true;
                        } else {
                            Log.i(LOG_TAG, "Cool, no unfinished purchase found");
                        }
                    } else {
                        Log.i(LOG_TAG, "result.isfailure()" + result.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                    "[ObterexGoogleiabHelper] checkOngoingPurchases exception = " + e.toString());
        }
    }

    public boolean getSubsForProductId(@NonNull String productId) {
        boolean ret = false;
        if (TextUtils.isEmpty(productId)) {
            return ret;
        }
        // Returns the autoRenewing flag from the owned subscription's JSON. It is false for an
        // empty id, an unknown product, a missing key or unparsable JSON.
        if(subslist!=null && subslist.size()>0) {
            Log.e(LOG_TAG, "subslist:" + subslist.toString());
            try {
                String subscriptionJson = subslist.get(productId);
                if (TextUtils.isEmpty(subscriptionJson)) {
                    ret = false;
                } else {
                    JSONObject jsonObject = new JSONObject(subscriptionJson);
                    if (jsonObject != null) {
                        ret = jsonObject.getBoolean("autoRenewing");
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getSubsForProductId jsonexception");
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * True only after the inventory check has found at least one owned purchase. It is not reset
     * by logout or destroy.
     */
    public boolean CanCheckSubsStatus() {
        return canCheckSubsStatus;
    }

    /**
     * Starts a native payment by invoking Google Play IAB Service, this will be async with the delegate's callbacks.
     * Upon receiving a success result from Google Play, this method will asyncronously send the request to Obterex Payment Server with
     * necessary parameters (including the signature, product Id, user Id, app Id, etc.).
     *
     * @param productId     the Google product Id for the item to be purchased
     * @param throughCargo The through cargo passes to server side. The delegate will pass this
     *                      parameter back when the purchase succeeded.
     */
    public void buy(String productId, String throughCargo) {
        // Until startHelper has completed, or after logout or destroy, buy fails at once with
        // GoogleIabFailedToBuy.
        if (!this.helperStarted) {
            this.delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
        } else {
            final Activity activity = ContextUtils.getCurrentActivity();
            try {
                IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
                        = new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isSuccess()) {
                            sendRequest(purchase);
                        } else {
                            ObterexError error = ObterexError.GoogleIabFailedToBuy;
                            // Response codes 1 and -1005 map to user-canceled, 7 to already-owned
                            // and 4 to item-unavailable. Any other failure keeps
                            // GoogleIabFailedToBuy.
                            switch (result.getResponse()) {
                                case 1:
                                case IabHelper.IABHELPER_USER_CANCELLED:
                                    error = ObterexError.GoogleIabUserCanceled;
                                    break;
                                case 7:
                                    error = ObterexError.GoogleIabAlreadyOwned;
                                    break;
                                case 4:
                                    error = ObterexError.GoogleIabItemUnavailable;
                                    break;
                                default:
                            }
                            delegate.onPurchaseError(error);
                        }
                    }
                };
                // flagEndAsync is called before each async IabHelper call in this class: the
                // inventory query, the purchase flow and the consume.
                iabHelper.flagEndAsync();
                SKU sku = skus.get(productId);
                // When the product has no entry in skus, no flow is launched and the delegate gets
                // no callback.
                if (sku != null) {
                    if (sku.type.equals(PRODUCT_TYPE_SUBS)) {
                        iabHelper.launchSubscriptionPurchaseFlow(activity, productId, RC_REQUEST, purchaseFinishedListener, throughCargo);
                    } else {
                        iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, purchaseFinishedListener, throughCargo);
                    }
                }
            } catch (Exception ex) {
                this.delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            }
        }
    }

    /**
     * Starts a native payment by invoking Google Play IAB Service, this will be async with the delegate's callbacks.
     * Upon receiving a success result from Google Play, this method will asyncronously send the request to Obterex Payment Server with
     * necessary parameters (including the signature, product Id, user Id, app Id, server Id, etc.).
     *
     * @param productId the Google product Id for the item to be purchased
     * @param serverId  the serverId of the purchase
     * @param throughCargo The through cargo passes to server side. The delegate will pass this
     *                      parameter back when the purchase succeeded.
     */
    public void buy(String productId, String serverId, String throughCargo) {
        Log.i(LOG_TAG, "buy with productId = " + productId + " serverId = "
                + serverId + " throughCargo = " + throughCargo);
        // The server id stays set after this call. Later two-argument buys and purchases sent
        // again from checkOngoingPurchases also carry it as appservid.
        this.requestServerId = serverId;
        this.buy(productId, throughCargo);
    }

    /**
     * Sends a Google purchase to the payment server, with at most RESEND_TIME (3) attempts per
     * purchase. resendCounter holds the number of sends already made: calls see 0, 1 and 2 and
     * send, and a fourth call, made after three transport failures, sees 3, clears the entry and
     * reports FailedToConnectPaymentServer instead of sending. Any parsed server response, good or
     * bad, removes the entry, so a later call for the same purchase starts again from 0.
     */
    private void sendRequest(final Purchase purchase) {
        int times = 0;
        if (resendCounter.containsKey(purchase)) {
            times = resendCounter.get(purchase);
        }
        if (times == RESEND_TIME) {
            Log.e(LOG_TAG, "Send request failed");
            resendCounter.remove(purchase);
            delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
        } else {
            resendCounter.put(purchase, times + 1);
            String productId = purchase.getSku();
            String signature = purchase.getSignature();
            String signedData = purchase.getOriginalJson();
            String throughCargo = purchase.getDeveloperPayload();
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("appid", this.paymentAppId);
            parameters.put("uid", ContextUtils.getCurrentUser().getUid());
            parameters.put("product_id", productId);
            parameters.put("signature", signature);
            parameters.put("signed_data", signedData);
            parameters.put("through_cargo", throughCargo);
            // appservid is omitted until a server id has been passed to the three-argument buy.
            if (this.requestServerId != null)
                parameters.put("appservid", this.requestServerId);
            // amount and currency_code are only sent when the product details were loaded, and
            // amount uses the unit value such as 0.99.
            if (this.skus.containsKey(productId)) {
                parameters.put("amount", "" + this.skus.get(productId).amount);
                parameters.put("currency_code", this.skus.get(productId).currencyCode);
            }
            try {
                JSONObject extensionJObj = new JSONObject();
                if (ObterexSdk.getPackageChannel() != null)
                    extensionJObj.put("package_channel", ObterexSdk.getPackageChannel());
                parameters.put("extension", extensionJObj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(LOG_TAG, "Buy sendRequest parameters = " + parameters.toString());
            final Activity activity = ContextUtils.getCurrentActivity();
            RequestQueue requestQueue = Volley.newRequestQueue(activity);

            // RUM
            String rumServiceName = "google-iab-request";
            String rumServiceUrl = this.paymentServerUrl;
            String rumRequestId = UUID.randomUUID().toString();
            long rumRequestTs = System.currentTimeMillis();

            ObterexJsonRequest jsonObjectRequest = new ObterexJsonRequest(this.paymentServerUrl, parameters,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int status = response.getInt("status");
                                if (status == 1) {
                                    JSONObject data = response.getJSONObject("data");
                                    Log.i(LOG_TAG, "Request sent, try to consume purchase");
                                    // Subscriptions are never consumed. Once the server accepts
                                    // one, it is recorded in local storage so that later inventory
                                    // checks skip it, and success is reported at once. In-app
                                    // items report success only after the consume finishes.
                                    if (purchase.getItemType().equals(PRODUCT_TYPE_SUBS)) {
                                        // The return value is ignored. The call is kept for its
                                        // side effect of storing this order id and purchase time
                                        // as the current record for the product.
                                        isInPurchaseListSP(purchase);
                                        String productId = purchase.getSku();
                                        String throughCargo = purchase.getDeveloperPayload();
                                        // add orderID & throuthCargo
                                        ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload(), data);
                                        delegate.onPurchaseSuccess(productId, throughCargo);
                                        Log.i(LOG_TAG, "Subs Purchase consumed");
                                    } else {
                                        consumePurchase(purchase, data);
                                    }
                                } else {
                                    Log.e(LOG_TAG, "Failed to send request：" + response.toString());
                                    Log.e(LOG_TAG, "send request：" + response.toString());
                                    delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                            "[ObterexGoogleiabHelper] payment sendRequest response error = " + response.toString());
                                }
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "Send request failed jsonexception, try to re-send");
                                e.printStackTrace();
                                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                        "[ObterexGoogleiabHelper] payment sendRequest jsonexception = " + e.toString());
                            } finally {
                                // Runs for every response, including a non-1 status or a JSON
                                // error. Neither of those triggers another send.
                                resendCounter.remove(purchase);

                                // RUM
                                long rumResponseTs = System.currentTimeMillis();
                                // The latency is in milliseconds, cast to int. The response code
                                // is reported as 0 on both paths.
                                int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
                                int rumResponseCode = 0;
                                // JSONObject.length() counts top-level keys, not bytes.
                                int rumResponseSize = response.length();
                                ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl, "success", rumRequestLatency, rumResponseCode, rumResponseSize, "", rumRequestId, "sdk", rumRequestTs, rumResponseTs);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(LOG_TAG, "Send request failed, try to re-send");
                    // Only a transport-level failure calls sendRequest again. The counter was
                    // already raised before this send, so the chain ends after the third failure.
                    sendRequest(purchase);
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                            "[ObterexGoogleiabHelper] payment sendRequest VolleyError = " + error.toString());

                    // RUM
                    long rumResponseTs = System.currentTimeMillis();
                    int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
                    int rumResponseCode = 0;
                    int rumResponseSize = 0;
                    ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl, "failure", rumRequestLatency, rumResponseCode, rumResponseSize, "", rumRequestId, "sdk", rumRequestTs, rumResponseTs);
                }
            });
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Consumes an in-app purchase after the server accepted it. Success is reported with the
     * server's data only when the consume succeeds. A failed consume reports
     * GoogleIabFailedToConsume, even though the server already accepted the purchase.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject purchaseData) {
        try {
            iabHelper.flagEndAsync();
            iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        String productId = purchase.getSku();
                        String throughCargo = purchase.getDeveloperPayload();
                        // add orderID & throuthCargo
                        ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload(), purchaseData);
                        delegate.onPurchaseSuccess(productId, throughCargo);
                        Log.i(LOG_TAG, "Purchase consumed");
                    } else {
                        delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
                        Log.e(LOG_TAG, "Failed to consume purchase" + result);
                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                "[ObterexGoogleiabHelper] consumePurchase onConsumeFinished failed");
                    }
                }
            });
        } catch (Exception ex) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
            Log.e(LOG_TAG, "Failed to consume purchase");
            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                    "[ObterexGoogleiabHelper] consumePurchase exception = " + ex.toString());
        }
    }

    /**
     * Disposes the billing connection and clears helperStarted. After this, startHelper must run
     * again before buy works. skus, subslist and the local subscription records are kept.
     */
    @Override
    public void onUserLogout() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                this.helperStarted = false;
                iabHelper = null;
            }
        }
    }

    /**
     * Forwards activity results so IabHelper can finish a launched purchase flow. Results arriving
     * after dispose are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper != null) iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                this.helperStarted = false;
                iabHelper = null;
            }
        }
    }


    /**
     * Price, currency and Google product type ("inapp" or "subs") for one product, keyed by
     * product id in skus.
     */
    private class SKU {
        double amount;
        String currencyCode;
        String type;

        SKU(double amount, String currencyCode, String type) {
            this.amount = amount;
            this.currencyCode = currencyCode;
            this.type = type;
        }
    }


    /**
     * 读取本地缓存的订阅购买记录
     *
     * @return 缓存的列表，没有缓存或读取失败时为null
     */
    private ArrayList<SubPurchase> getCachePurchaseFromSP() {
        String subscription = LocalStorageUtils.getSubscriptionLocalSave(KEY_GOOGLE_SUBS_LIST);
        Log.e(LOG_TAG, "subsJson:" + subscription);
        // A failed deserialization returns null. isInPurchaseListSP then starts a new list with
        // only the current purchase, dropping any earlier records.
        if (subscription != null) {
            ArrayList<SubPurchase> cachedSubs = new ArrayList<SubPurchase>();
            try {
                cachedSubs.addAll((ArrayList<SubPurchase>) ObjectSerializer.deserialize(subscription));
                return cachedSubs;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 保存提交成功的SubPurchase信息
     */
    private void savePurchaseToSP(ArrayList<SubPurchase> subs) {
        // Storage errors are only printed. If a record is not saved, that subscription can be sent
        // again on the next start.
        try {
            LocalStorageUtils.saveSubscriptionToLocal(KEY_GOOGLE_SUBS_LIST, ObjectSerializer.serialize(subs));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 验证purchase是否在本地sp中，不在时记录到本地
     *
     * @param purchase 要验证的purchase
     * @return 已存在相同的记录时为true
     */
    private boolean isInPurchaseListSP(Purchase purchase) {
        // Keeps one record per product id, identified by order id and purchase time joined as a
        // string. For example, order "A" at 1000 gives "A1000". A matching record returns true. A
        // different record for the same product is replaced and the method returns false, and an
        // unknown product is appended. Every false result has written the list back to storage.
        ArrayList<SubPurchase> subs = getCachePurchaseFromSP();
        if (subs != null && subs.size() > 0) {
            for (SubPurchase sub : subs) {
                String oldPurchaseIdentifiers = sub.getOrderId() + sub.getPurchaseDate();
                String newPurchaseIdentifiers = purchase.getOrderId() + purchase.getPurchaseTime();
                if (sub.getProductId().equals(purchase.getSku())) {
                    if (oldPurchaseIdentifiers.equals(newPurchaseIdentifiers)) {
                        return true;
                    } else {
                        subs.remove(sub);
                        SubPurchase record = new SubPurchase();
                        record.setOrderId(purchase.getOrderId());
                        record.setProductId(purchase.getSku());
                        record.setPurchaseDate(purchase.getPurchaseTime());
                        subs.add(record);
                        savePurchaseToSP(subs);
                        return false;
                    }
                }
            }
            SubPurchase record = new SubPurchase();
            record.setOrderId(purchase.getOrderId());
            record.setProductId(purchase.getSku());
            record.setPurchaseDate(purchase.getPurchaseTime());
            subs.add(record);
            savePurchaseToSP(subs);
        } else {
            subs = new ArrayList<>();
            SubPurchase record = new SubPurchase();
            record.setOrderId(purchase.getOrderId());
            record.setProductId(purchase.getSku());
            record.setPurchaseDate(purchase.getPurchaseTime());
            subs.add(record);
            savePurchaseToSP(subs);
        }
        return false;
    }

    /**
     * 移除productid
     *
     * @param purchase 要移除的purchase
     */
    private void removeSubs(Purchase purchase) {
        final ArrayList<SubPurchase> subs = getCachePurchaseFromSP();
        if (subs != null && subs.size() > 0) {
            for (SubPurchase sub : subs) {
                if (sub.getProductId().equals(purchase.getSku())) {
                    subs.remove(sub);
                }
            }
            savePurchaseToSP(subs);
        }
    }
}
