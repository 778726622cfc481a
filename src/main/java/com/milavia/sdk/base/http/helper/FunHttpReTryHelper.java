/*
 * Sends HTTP requests with a fallback that resolves a host's IP through a lookup service when
 * normal name resolution fails. send first checks two static caches: hosts already known to have
 * no IP fail at once, and hosts with a cached IP are rewritten and sent directly. Otherwise the
 * caller's ReTryHelperCallBack makes the first attempt. If it fails with an unknown-host error,
 * getIpHost asks the lookup endpoint for the IP, caches it and resends the request with the IP put
 * in place of the host. Failures and lookup results are reported through FunBiUtils.
 */
package com.milavia.sdk.base.http.helper;

import android.net.Uri;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunBiUtils;
import com.milavia.sdk.base.utils.FunJson;

import org.json.JSONObject;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunHttpReTryHelper {
    /**
     * Lazily created singleton; send and getIpHost are static and do not use it.
     */
    private static FunHttpReTryHelper funHttpReTryHelper;
    /**
     * Host-to-IP cache written by getIpHost and read by send, so later requests to the same host
     * skip the first attempt.
     */
    private static final Map<String, String> hostIps = new HashMap<>();
    /**
     * Hosts whose lookup returned no IP; send fails these without touching the network.
     */
    private static final List<String> unknownHosts = new ArrayList<>();
    /**
     * Lookup endpoint, chosen once at class load from FunSdk.isGlobal().
     */
    private static final String reTryUrl = FunSdk.isGlobal() ? "http://203.0.113.1/" : "http://203.0.113.2/";
    private static final String ipTag = "server_ip";

    public static FunHttpReTryHelper getInstance() {
        if (null == funHttpReTryHelper) {
            funHttpReTryHelper = new FunHttpReTryHelper();
        }
        return funHttpReTryHelper;
    }


    /**
     * back performs the first attempt; callback receives the final outcome of whichever path is
     * taken.
     */
    public static void send(final FunRequest request, final FunCallback callback, ReTryHelperCallBack back) {
        String host = Uri.parse(request.url()).getHost();
        if (unknownHosts.contains(host)) {
            FunLog.w("FunHttpReTryHelper unknown host:" + request.url());
            callback.onFailure(new FunHttpException(new UnknownHostException(host)));
            return;
        }


        // A request to a cached IP goes straight to FunHttpHelper without back, so a failure here
        // is passed on without another lookup.
        if (hostIps.containsKey(host)) {
            FunLog.w("FunHttpReTryHelper host ip known:" + request.url());
            FunHttpHelper.send(false, parseRequestUrl(hostIps.get(host), request), callback);
            return;
        }

        back.call(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                callback.onResponse(response);
            }

            @Override
            public void onFailure(FunHttpException exception) {
                FunLog.d("FunHttpReTryHelper send onFailure:" + exception);
                //上报域名 失败原因
                FunBiUtils.hostRequest(request.url(), exception.httpCode());
                String exClassName = UnknownHostException.class.getName();
                // The error is recognised by its message text: only messages containing the
                // UnknownHostException class name start a lookup, and all other failures pass
                // straight through.
                if (exception.getMessage().contains(exClassName)) {
                    getIpHost(Uri.parse(request.url()).getHost(), request, callback);
                } else {
                    callback.onFailure(exception);
                }
            }
        });


    }

    public static void getIpHost(final String host, final FunRequest request, final FunCallback callback) {
        String url = reTryUrl + "?host=" + host;
        // The lookup has a 5000 timeout and delivers its result on the UI thread.
        FunRequest ipRequest = new FunRequest.Builder()
                .url(url)
                .toUIThread()
                .get()
                .timeout(5000)
                .build();
        FunHttpHelper.send(false, ipRequest, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                try {
                    JSONObject jsonObject = FunJson.toJObject(response.bodyString());
                    // A non-string value throws ClassCastException, which the catch below reports
                    // as a failure.
                    String ip = (String) jsonObject.opt(ipTag);
                    // A missing or empty IP marks the host as unknown, so later sends to it fail
                    // fast.
                    if (TextUtils.isEmpty(ip)) {
                        unknownHosts.add(host);
                        FunLog.d("FunHttpReTryHelper unknownHosts:" + ip);
                        callback.onFailure(new FunHttpException(new UnknownHostException(host)));
                        return;

                    } else {
                        //上报获取ip的状态
                        FunBiUtils.getIPStatus(true, "");
                        //存入域名与ip的对应关系
                        String host = Uri.parse(request.url()).getHost();
                        hostIps.put(host, ip);
                        FunLog.d("FunHttpReTryHelper hostIps:" + ip);
                    }

                    // Reached only after a non-empty IP has been cached.
                    FunHttpHelper.send(false, parseRequestUrl(ip, request), callback);
                } catch (Exception e) {
                    //上报获取ip的状态
                    FunBiUtils.getIPStatus(false, e.getMessage());
                    callback.onFailure(new FunHttpException(e));
                }
            }

            @Override
            public void onFailure(FunHttpException exception) {
                //上报获取ip的状态
                FunBiUtils.getIPStatus(false, exception.getMessage());
                callback.onFailure(exception);
            }
        });


    }

    /**
     * Keeps the request's other settings and swaps the host for the IP, e.g. a host H becomes the
     * IP in the url, while H itself is sent in the host header.
     */
    private static FunRequest parseRequestUrl(String ip, FunRequest request) {
        String url = request.url();
        String newUrl = url.replace(Uri.parse(request.url()).getHost(), ip);
        return request
                .newBuilder()
                .addHeader("host", Uri.parse(request.url()).getHost())
                .url(newUrl)
                .setResponseInterceptor(request.responseInterceptor())
                .build();
    }

    /**
     * Supplied by the caller to make the first, unmodified request.
     */
    public interface ReTryHelperCallBack {
        void call(FunRequest request, FunCallback callback);
    }

}
