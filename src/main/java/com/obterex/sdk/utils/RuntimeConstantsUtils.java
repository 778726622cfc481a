/*
 * Static store for the two passport endpoints. setPassportEndpoints replaces both at once, and the
 * getters return null until it has been called.
 */
package com.obterex.sdk.utils;

/**
 * The passport endpoints of the SDK config.
 */
public class RuntimeConstantsUtils {

    private static String passportClientEndpoint;
    private static String passportServerEndpoint;

    public static void setPassportEndpoints(String clientEndpoint, String serverEndpoint) {
        passportClientEndpoint = clientEndpoint;
        passportServerEndpoint = serverEndpoint;
    }

    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public static String getPassportServerEndpoint() {
        return passportServerEndpoint;
    }
}
