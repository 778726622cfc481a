package com.obterex.sdk.social.facebook;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

/**
 * Signs the Facebook user out when the game has initialized the Facebook SDK.
 */
public class ObterexFacebookHelper {

    private static final ObterexFacebookHelper instance = new ObterexFacebookHelper();

    public static ObterexFacebookHelper getInstance() {
        return instance;
    }

    public void logout() {
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }
    }
}
