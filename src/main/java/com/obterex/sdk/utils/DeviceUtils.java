/*
 * Static helpers that read device identifiers from Android system services and compute the
 * hex-encoded MD5 and HMAC-SHA256 digests used in requests. The identifier readers return null
 * instead of throwing when a permission or service is missing. The hashing helpers encode text as
 * UTF-8 and share toHex for lowercase hex output.
 */
package com.obterex.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device identifiers and the hashes the passport requests use.
 */
public class DeviceUtils {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Null when Wi-Fi information is not available.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            // getConnectionInfo may return null. A RuntimeException from the service, such as a
            // SecurityException when a permission is missing, is also turned into null.
            return info == null ? null : info.getMacAddress();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The IMEI, or null without the READ_PHONE_STATE permission or where the system refuses it.
     */
    public static String getDeviceId(Context context) {
        // The permission is checked first, so a device without READ_PHONE_STATE gets null without
        // the telephony service being called.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so a missing algorithm is treated as
            // impossible and rethrown unchecked, and callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key and the data are both taken as UTF-8 bytes. The result is always 64 hex characters,
     * two for each byte of the 32-byte MAC. Unlike md5, this method passes its checked exceptions
     * on to the caller.
     */
    public static String encryptHmacSha256(String data, String key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into the range 0 to 255, so byte -1 prints
            // as ff rather than a negative value. The %02x format pads to two digits, so 10 prints
            // as 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
