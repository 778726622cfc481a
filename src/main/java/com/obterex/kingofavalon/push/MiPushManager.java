/*
 * Registers the app with Xiaomi push, sets or clears its push alias, and posts a custom-layout
 * notification when the app is in the background. A single eagerly created instance keeps the
 * Context passed to registerPush, and setAlias, unSetAlias and sendNotification all use that
 * Context, so registerPush must be called first. Registration happens only in the app's main
 * process. sendNotification builds a launch intent carrying the message JSON, picks icon, title
 * and sound with fallbacks, and fills the layout through createRemoteViews.
 */
package com.obterex.kingofavalon.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.obterex.sdk.utils.ContextUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Used for xiaomi push registration management
 *
 */
public class MiPushManager {

    private static MiPushManager instance=new MiPushManager();
    public static final String TAG = "Obterex.MiPush";
    /**
     * Stays null until registerPush runs.
     */
    private Context mContext;

    private static final String APP_ID="YOUR_MI_PUSH_APP_ID";
    private static final String APP_KEY="YOUR_MI_PUSH_APP_KEY";

    private MiPushManager(){}

    public static MiPushManager getInstance(){
        return instance;
    }

    public void registerPush(Context ctx){
        mContext=ctx;
        if(shouldInit()) {
            MiPushClient.registerPush(ctx, APP_ID, APP_KEY);
        }
    }

    /**
     * Returns true only when the current pid's process name equals the package name, so a process
     * of this app running under any other name skips push registration.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = mContext.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public void setAlias(String fpid) {
        // Uses the Context stored by registerPush; called earlier, it hands the push client a null
        // Context.
        MiPushClient.setAlias(mContext, fpid, null);
    }

    public void unSetAlias(String fpid) {
        MiPushClient.unsetAlias(mContext, fpid, null);
    }

    public String getPushService() {
        return "mi";
    }

    public void sendNotification(String message, String audio_file_name, String jsonToString) {

        boolean isAppInForeground = false;

        try {
            // If the foreground check throws, isAppInForeground stays false and the notification
            // is still shown.
            isAppInForeground = ContextUtils.getIsAppInForeground();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Log.d(TAG, "isAppInForeground: " + isAppInForeground + ", don't show notification");
            if (!isAppInForeground) {

                PackageManager pm = mContext.getPackageManager();
                // The action and the gcm_message extra carry the push payload to the launched
                // activity; a null launch intent throws here and is swallowed by the outer catch,
                // so nothing is posted.
                Intent intent = pm.getLaunchIntentForPackage(mContext.getPackageName()).setAction("FP_GCM_PUSH_INTENT_ACTION");

                Log.i(TAG, "gcm_message json toString = " + jsonToString);

                intent.putExtra("gcm_message", jsonToString);
                Log.i(TAG, "Create Pending Intent.");
                // A random request code keeps each PendingIntent distinct, so a newer notification
                // does not reuse an earlier one's extras; FLAG_ONE_SHOT lets it fire once.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

                int smallIconId = mContext.getResources().getIdentifier("fp__gcm_icon", "drawable", mContext.getPackageName());
                // getIdentifier returns 0 when the drawable is missing, so the app icon is used
                // instead.
                if(smallIconId == 0) {
                    smallIconId = mContext.getApplicationInfo().icon;
                }

                int stringId = mContext.getApplicationInfo().labelRes;

                String title = "GCM Message";

                // labelRes 0 means the label is a plain string, read with getApplicationLabel; a
                // positive id is resolved as a string resource, and the "GCM Message" default
                // survives only for a negative value.
                if(stringId == 0) {
                    title = pm.getApplicationLabel(mContext.getApplicationInfo()).toString();
                } else if(stringId > 0) {
                    title = mContext.getString(stringId);
                }

                RemoteViews remoteView = createRemoteViews(mContext, title, message);

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if(audio_file_name != null) {
                    Log.i(TAG, "GCM notification audioFileName = " + audio_file_name);
                    soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + audio_file_name);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(smallIconId)
                        .setContent(remoteView)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundUri)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // The millisecond time is truncated to int, so notifications posted in different
                // milliseconds get separate ids and do not replace one another.
                int notificationId = (int) Calendar.getInstance().getTimeInMillis();
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ids are looked up by name at run time, so the app must ship a custom_notification layout
     * with notification_icon, notification_title and notification_content views and an app_icon
     * drawable; any missing name yields id 0.
     */
    private RemoteViews createRemoteViews(Context context, String title, String message) {
        int layout_id = context.getResources().getIdentifier("custom_notification", "layout", context.getPackageName());
        int image_id = context.getResources().getIdentifier("notification_icon", "id", context.getPackageName());
        int title_id = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
        int content_id = context.getResources().getIdentifier("notification_content", "id", context.getPackageName());
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout_id);
        int notificationIcon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        remoteViews.setTextViewText(title_id, title);
        remoteViews.setTextViewText(content_id, message);
        remoteViews.setImageViewResource(image_id, notificationIcon);
        return remoteViews;
    }

}
