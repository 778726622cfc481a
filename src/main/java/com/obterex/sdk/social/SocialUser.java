/*
 * Holds a social platform user's profile and access token in final fields that are set once, and
 * turns them into JSON for callbacks through toJson. toString prints only the uid, name and
 * gender, so the email, photo URL and token stay out of any log that uses it.
 */
package com.obterex.sdk.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of a social platform.
 */
public class SocialUser {

    private final String uid;
    private final String photoUrl;
    private final String name;
    private final String gender;
    private final String email;
    private final String accessToken;

    public SocialUser(String uid, String photoUrl, String name, String gender, String email,
                      String accessToken) {
        this.uid = uid;
        this.photoUrl = photoUrl;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Keys uid, photo_url, name, gender, email, access_token; null values are left out. Null if
     * the JSON can't be built.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", uid);
            json.put("photo_url", photoUrl);
            json.put("name", name);
            json.put("gender", gender);
            json.put("email", email);
            json.put("access_token", accessToken);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        // A missing value prints as the text null, because %s formats null that way.
        return String.format("{uid=%s, name=%s, gender=%s}", uid, name, gender);
    }
}
