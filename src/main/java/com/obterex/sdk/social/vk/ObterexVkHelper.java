/*
 * Wraps the VK Android SDK behind the shared social-helper contract: one lazily created instance
 * is configured from JSON, then handles login, profile and friend lookup, direct messages and wall
 * sharing. Most public operations first check VKSdk's login state and, if there is no session,
 * report ObterexError.VkNotLoggedIn to their listener at once without sending anything. Otherwise
 * they send a VKRequest or open a dialog and turn its asynchronous outcome into listener calls,
 * mapping VK failures to ObterexError.VkException. Login takes two steps: login() stores the
 * callback and starts the SDK flow, and the host must forward onActivityResult, which loads the
 * profile before answering that stored callback.
 */
package com.obterex.sdk.social.vk;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.vk.entities.VkPhoto;
import com.obterex.sdk.social.vk.entities.VkText;
import com.obterex.sdk.social.vk.listeners.OnVkGetGameFriendsListener;
import com.obterex.sdk.social.vk.listeners.OnVkGetUserDataListener;
import com.obterex.sdk.social.vk.listeners.OnVkSendGameRequestListener;
import com.obterex.sdk.social.vk.listeners.OnVkShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-process state shared by every caller of the singleton: the activity captured at
 * initialization, the pending login callback, the last loaded profile and the configured app id.
 */
public final class ObterexVkHelper extends BaseSocialHelper {
    private static final String LOG_TAG = ObterexVkHelper.class.getSimpleName();
    private static final String PLATFORM_NAME = "vk";
    /**
     * Permissions requested at login; the friend list, wall posting and photo upload calls below
     * depend on them being granted.
     */
    private static final String[] SCOPES = new String[]{
            VKScope.FRIENDS,
            VKScope.WALL,
            VKScope.PHOTOS,
    };
    /**
     * Fields requested both for the current user and for each friend; photo_50 becomes the
     * SocialUser photo URL and sex drives the gender mapping.
     */
    private static final String PROFILE_FIELDS = "id,last_name,sex,photo_50";
    /**
     * Created on the first getInstance call and reused afterwards, so the fields below outlive any
     * single caller.
     */
    private static ObterexVkHelper instance;
    /**
     * JPEG quality for photo uploads in share(VkPhoto); text shares attach their image as PNG
     * instead.
     */
    private static final float JPG_IMAGE_QUALITY = 0.9f;
    private static final String SHARE_DIALOG_TAG = "VK_SHARE_DIALOG";

    /**
     * Captured once in initialize and used by login, so the activity current at initialization is
     * the one the VK login flow starts from.
     */
    private Activity activity;
    /**
     * Set by login and read when onActivityResult delivers the outcome; a second login before the
     * first finishes replaces it, and only the newer caller is answered.
     */
    private ObterexCallback onLoginListener;
    /**
     * Overwritten on every successful getUserData, including the profile fetch that completes a
     * login.
     */
    private SocialUser userProfile;
    private String appId;

    public static ObterexVkHelper getInstance() {
        if (instance == null) {
            instance = new ObterexVkHelper();
        }
        return instance;
    }

    @Override
    public void initialize(final JSONObject config) throws JSONException {
        // helperInitialized is set only after every step succeeds, so a missing app_id
        // (JSONException) or a non-numeric one (NumberFormatException) leaves the helper
        // uninitialized and a later call can try again.
        if (!isHelperInitialized()) {
            helperConfig = config;
            appId = config.getString("app_id");
            // login reads this activity, so initialize has to run before login.
            activity = ContextUtils.getCurrentActivity();
            // app_id must be a decimal integer string; for example "12345" becomes 12345, while
            // "abc" throws before the helper is marked initialized.
            VKSdk.customInitialize(activity, Integer.valueOf(appId), "5.21");
            helperInitialized = true;
            Log.i(LOG_TAG, "ObterexVkHelper initialize helperConfig = " + helperConfig.toString()
                    + " appId = " + appId);
        }
    }

    @Override
    public String getHelperName() {
        return ObterexVkHelper.class.getSimpleName();
    }

    @Override
    public String getPlatformName() {
        return PLATFORM_NAME;
    }

    /**
     * login with Vk sdk
     */
    @Override
    public void login(final ObterexCallback onSocialLoginListener) {
        Log.i(LOG_TAG, "{ObterexVkHelper.login()}");
        if (onSocialLoginListener == null) {
            Log.e(LOG_TAG, "login onSocialLoginListener==null");
        } else {
            Log.e(LOG_TAG, "login onSocialLoginListener!=null");
        }
        // Nothing is returned here; the callback is answered only when the host forwards the login
        // activity result to onActivityResult.
        this.onLoginListener = onSocialLoginListener;
        VKSdk.login(activity, SCOPES);
    }

    /**
     * check if user logged in
     */
    @Override
    public boolean isUserLoggedIn() {
        return VKSdk.isLoggedIn();
    }

    /**
     * logout
     */
    @Override
    public void logout() {
        VKSdk.logout();
    }

    /**
     * Loads the logged-in user's profile, stores it in userProfile and passes it to the listener;
     * the listener must not be null because it is called on every path.
     */
    public void getUserData(final OnVkGetUserDataListener onVkGetUserDataListener) {
        Log.i(LOG_TAG, "{ObterexVkHelper.getUserData()}");

        if (!isUserLoggedIn()) {
            onVkGetUserDataListener.onError(ObterexError.VkNotLoggedIn);
        } else {
            VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, PROFILE_FIELDS));
            request.secure = true;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onError(VKError error) {
                    onVkGetUserDataListener.onError(ObterexError.VkException);
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexVKHelper] getUserData error = " + error.toString());
                }

                @Override
                public void onComplete(VKResponse response) {
                    // Takes the first element of the parsed list as the current user; an empty
                    // list would throw inside this callback instead of reaching onError.
                    VKApiUserFull user = ((VKList<VKApiUserFull>) response.parsedModel).get(0);
                    // The numeric id is turned into a string (42 becomes "42"); sex 0 maps to "",
                    // 1 to "female" and any other value, such as 2, to "male"; email is left null.
                    userProfile = new SocialUser(
                            "" + user.id, // id
                            user.photo_50, // photo URL
                            user.first_name + " " + user.last_name, // name
                            (user.sex == 0) ? "" : (user.sex == 1) ? "female" : "male", // gender
                            null, // email
                            getAccessToken() // access token
                    );
                    Log.i(LOG_TAG, "{ObterexVkHelper.getUserData()} --> User profile: " + userProfile);
                    onVkGetUserDataListener.onSuccess(userProfile);
                }
            });
        }
    }

    /**
     * Returns the current user's friends as a JSON array of SocialUser objects, in response order;
     * an empty friend list yields an empty array.
     */
    public void getGameFriends(final OnVkGetGameFriendsListener onVkGetGameFriendsListener) {
        Log.i(LOG_TAG, "{ObterexVkHelper.getGameFriends()}");
        if (!isUserLoggedIn()) {
            onVkGetGameFriendsListener.onError(ObterexError.VkNotLoggedIn);
        } else {
            VKRequest request = VKApi.friends().get(VKParameters.from(VKApiConst.FIELDS, PROFILE_FIELDS));
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    VKUsersArray usersArray = (VKUsersArray) response.parsedModel;
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < usersArray.size(); i++) {
                        VKApiUserFull user = usersArray.get(i);
                        // Builds each friend like getUserData builds the user, so every entry's
                        // access token field holds the current user's token, not the friend's.
                        SocialUser userProfile = new SocialUser(
                                "" + user.id, // id
                                user.photo_50, // photo URL
                                user.first_name + " " + user.last_name, // name
                                (user.sex == 0) ? "" : (user.sex == 1) ? "female" : "male", // gender
                                null, // email
                                getAccessToken() // access token
                        );
                        jsonArray.put(userProfile.toJson());
                    }
                    onVkGetGameFriendsListener.onSuccess(jsonArray);
                }

                @Override
                public void onError(VKError error) {
                    // Unlike getUserData, the VK error is not traced to ObterexBi here; the
                    // listener receives only VkException.
                    onVkGetGameFriendsListener.onError(ObterexError.VkException);
                }
            });
        }
    }

    /**
     * send message
     *
     * @param id      : recipient VK user id
     * @param message : notification message
     */
    public void sendGameRequest(final String id, final String message, final OnVkSendGameRequestListener onVkSendGameRequestListener) {
        Log.i(LOG_TAG, "{ObterexVkHelper.sendGameRequest()}");
        if (!isUserLoggedIn()) {
            onVkSendGameRequestListener.onError(ObterexError.VkNotLoggedIn);
        } else {
            // Calls messages.send directly by method name; on success the listener gets the raw
            // response string unparsed.
            VKRequest request = new VKRequest("messages.send",
                    VKParameters.from(VKApiConst.USER_ID, id, VKApiConst.MESSAGE, message));
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    onVkSendGameRequestListener.onSuccess(response.responseString);
                }

                @Override
                public void onError(VKError error) {
                    onVkSendGameRequestListener.onError(ObterexError.VkException);
                }
            });
        }
    }

    /**
     * Share text to wall
     */
    public void share(final VkText vkText, final OnVkShareListener onVkShareListener) {
        // Opens VK's share dialog with the message text, one PNG image made from the bitmap and a
        // titled link; the result comes back through the dialog listener instead of a request.
        Log.i(LOG_TAG, "{ObterexVkHelper.share(VkText)}");
        if (!isUserLoggedIn()) {
            onVkShareListener.onError(ObterexError.VkNotLoggedIn);
        } else {
            new VKShareDialog()
                    .setText(vkText.getMessage())
                    .setAttachmentImages(new VKUploadImage[]{
                            new VKUploadImage(vkText.getBitmap(), VKImageParameters.pngImage())
                    })
                    .setAttachmentLink(vkText.getTitle(), vkText.getLink())
                    .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                        @Override
                        public void onVkShareComplete(int postId) {
                            // All three dialog outcomes recycle the bitmap before reporting, so
                            // the caller must not reuse the VkText bitmap once the dialog has been
                            // shown.
                            vkText.getBitmap().recycle();
                            onVkShareListener.onSuccess("" + postId);
                        }

                        @Override
                        public void onVkShareCancel() {
                            vkText.getBitmap().recycle();
                            onVkShareListener.onError(ObterexError.VkUserCanceledAction);
                        }

                        @Override
                        public void onVkShareError(VKError error) {
                            vkText.getBitmap().recycle();
                            onVkShareListener.onError(ObterexError.VkException);
                        }
                    })
                    .show(((FragmentActivity) ContextUtils.getCurrentActivity()).
                            getSupportFragmentManager(), SHARE_DIALOG_TAG);
        }
    }

    /**
     * Share photo to wall
     */
    public void share(final VkPhoto vkPhoto, final OnVkShareListener onVkShareListener) {
        Log.i(LOG_TAG, "{ObterexVkHelper.share(VkPhoto)}");
        if (!isUserLoggedIn()) {
            onVkShareListener.onError(ObterexError.VkNotLoggedIn);
        } else {
            // Posts a photo in two chained requests: upload the bitmap as JPEG to the wall photo
            // server, then create a wall post that attaches the uploaded photo.
            VKUploadImage uploadImage = new VKUploadImage(vkPhoto.getBitmap(),
                    VKImageParameters.jpgImage(JPG_IMAGE_QUALITY));
            VKRequest request = VKApi.uploadWallPhotoRequest(
                    uploadImage,
                    0L, // user_id
                    0 // group_id
            );
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // Recycled once the upload succeeds, because the wall post attaches the
                    // uploaded photo model, not the bitmap.
                    vkPhoto.getBitmap().recycle();
                    VKApiPhoto photoModel = ((VKPhotoArray) response.parsedModel).get(0);
                    // Uses the current token's user id as owner, so the post goes to the logged-in
                    // user's own wall with the caller's message.
                    VKRequest post = VKApi.wall().post(
                            VKParameters.from(
                                    VKApiConst.OWNER_ID, VKAccessToken.currentToken().userId,
                                    VKApiConst.ATTACHMENTS, new VKAttachments(photoModel),
                                    VKApiConst.MESSAGE, vkPhoto.getMessage()
                            )
                    );
                    post.setModelClass(VKWallPostResult.class); // parse the response as VKWallPostResult
                    post.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            VKWallPostResult result = (VKWallPostResult) response.parsedModel;
                            // Reports the new post id as a string, for example post_id 17 becomes
                            // "17".
                            onVkShareListener.onSuccess("" + result.post_id);
                        }

                        @Override
                        public void onError(VKError error) {
                            onVkShareListener.onError(ObterexError.VkException);
                        }
                    });
                }

                @Override
                public void onError(VKError error) {
                    onVkShareListener.onError(ObterexError.VkException);
                }
            });
        }
    }

    /**
     * Convenience overload for callers with plain strings and a local image path; it builds a
     * VkText and follows the share(VkText) path, including its login check.
     */
    public void shareText(final String title, final String message, final String link,
                          final String imageLocalPath, final OnVkShareListener onVkShareListener) {
        VkText vkText = new VkText.Builder()
                .setTitle(title)
                .setMessage(message)
                .setLink(link)
                .setImageLocalPath(imageLocalPath)
                .build();
        share(vkText, onVkShareListener);
    }

    /**
     * Builds a VkPhoto from the message and local image path and hands it to the two-step
     * share(VkPhoto) upload.
     */
    public void shareImage(final String message, final String imageLocalPath, final OnVkShareListener onVkShareListener) {
        VkPhoto vkPhoto = new VkPhoto.Builder()
                .setMessage(message)
                .setImageLocalPath(imageLocalPath)
                .build();
        share(vkPhoto, onVkShareListener);
    }

    /******* misc. *******/
    public String getAppId() {
        return appId;
    }

    /**
     * Current VK access token
     */
    private String getAccessToken() {
        // Called only from request callbacks reached after an isUserLoggedIn check, so a current
        // token is expected to exist when it runs.
        return VKAccessToken.currentToken().accessToken;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Completes login: on a new token it loads the profile through getUserData and answers the
        // callback stored by login() with the profile's JSON; a VK error becomes VkException and
        // is traced to ObterexBi.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // This fetch also fills the userProfile field.
                getUserData(new OnVkGetUserDataListener() {
                    @Override
                    public void onSuccess(SocialUser userProfile) {
                        try {
                            // A null profile or a null JSON form is reported as VkException
                            // instead of a success with no data.
                            if (userProfile != null) {
                                JSONObject json = userProfile.toJson();
                                if (json != null) {
                                    onLoginListener.onSuccess(json);
                                } else {
                                    onLoginListener.onError(ObterexError.VkException);
                                }
                            } else {
                                onLoginListener.onError(ObterexError.VkException);
                            }
                        } catch (Exception e) {
                            if (onLoginListener == null) {
                                Log.e(LOG_TAG, "Exception onLoginListener==null");
                            } else {
                                Log.e(LOG_TAG, "Exception onLoginListener!=null");
                            }
                            onLoginListener.onError(ObterexError.VkException);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ObterexError error) {
                        // Errors from getUserData, including VkNotLoggedIn, reach the login
                        // callback unchanged.
                        onLoginListener.onError(error);
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                onLoginListener.onError(ObterexError.VkException);
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexVKHelper] VKSdk onActivityResult error = " + error);
            }
        });
    }
}
