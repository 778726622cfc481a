/*
 * Static key-value store over one private SharedPreferences file, shared by all SDK code through
 * the context given once to setContext. Strings and longs are written with apply, which makes them
 * visible to later reads at once while the disk write happens in the background. Serializable
 * objects are stored through ObjectSerializer as Base64 strings under the same keys. Every method
 * except readObject goes through prefs, so it throws a NullPointerException if setContext has not
 * been called.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.Serializable;

/**
 * The SDK's local storage, in the game's SharedPreferences. The SDK's start sets the context.
 */
public class LocalStorageUtils {

    private static final String PREFS_NAME = "obterex_sdk";
    private static final String KEY_GUID = "guid";

    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void save(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String retrieve(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static long retrieveLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void wipe(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void writeObject(String key, Serializable object) {
        try {
            // A serialization failure is only printed: nothing is saved, and any earlier value
            // under the key stays.
            save(key, ObjectSerializer.serialize(object));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when nothing is stored, the context is not set yet, or the object can't be read.
     */
    public static Object readObject(String key) {
        if (context == null) {
            return null;
        }
        String value = retrieve(key, null);
        if (value == null) {
            return null;
        }
        try {
            return ObjectSerializer.deserialize(value);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The stored guid, else md5(origin), which is stored.
     */
    public static String retrieveOrCreateGuid(String origin) {
        String guid = retrieve(KEY_GUID, null);
        if (guid == null) {
            // The guid is worked out only once. For example, a first call with origin A stores
            // md5(A), a 32-character hex string, and a later call with origin B still returns
            // md5(A), until the guid key is wiped.
            guid = DeviceUtils.md5(origin);
            save(KEY_GUID, guid);
        }
        return guid;
    }

    /**
     * The two subscription helpers are plain string reads and writes on the shared store; a read
     * returns null when nothing is saved.
     */
    public static String getSubscriptionLocalSave(String key) {
        return retrieve(key, null);
    }

    public static void saveSubscriptionToLocal(String key, String value) {
        save(key, value);
    }
}
