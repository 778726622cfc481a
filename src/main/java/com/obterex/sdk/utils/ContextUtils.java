/*
 * Process-wide static holder shared across the SDK for the current activity, the game id and key,
 * and a single User object. Each setter replaces the value for all readers, and each getter
 * returns what was last set, or null before the first set. The User instance is never replaced:
 * setUid and update change its fields in place, so a reference taken earlier sees later changes.
 */
package com.obterex.sdk.utils;

import android.app.Activity;

/**
 * The game's current activity, its game id and key from the SDK config, and the current user.
 */
public class ContextUtils {

    /**
     * NetworkUtils takes its application context from this activity when it first builds its
     * request queue, so the activity has to be set before the first request.
     */
    private static Activity currentActivity;
    private static String gameId;
    private static String gameKey;
    private static final User currentUser = new User();

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void setGame(String id, String key) {
        gameId = id;
        gameKey = key;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * The logged-in user: the uid is the fpid set by ObterexSdk.logUserLogin.
     */
    public static class User {
        private String uid;
        private String userType;
        private String snsId;
        private String email;
        private String createdTs;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        /**
         * Replaces the four profile fields together and leaves uid alone, which is set separately
         * through setUid.
         */
        public void update(String userType, String snsId, String email, String createdTs) {
            this.userType = userType;
            this.snsId = snsId;
            this.email = email;
            this.createdTs = createdTs;
        }

        @Override
        public String toString() {
            return String.format("{uid=%s, type=%s, sns_id=%s, email=%s, created_ts=%s}",
                    uid, userType, snsId, email, createdTs);
        }
    }
}
