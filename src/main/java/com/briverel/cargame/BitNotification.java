/*
 * Shows game notifications from two sources: remote pushes passed in by the messaging service, and
 * local alarms that AlarmManager delivers to this receiver's onReceive. Both are held back while
 * the game is in the foreground or when the user has disabled them. Settings written through the
 * static setters live in one private SharedPreferences file, and the token refresh path reads the
 * base URL, user agent and access token from it to upload a new Firebase token. A notification's
 * tap intent carries its type, which checkIfStartedFromNotification later copies into
 * openedFromNotificationType when the main activity starts or resumes.
 */
package com.briverel.cargame;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

public class BitNotification extends BroadcastReceiver {
    private static final String LOG_TAG = "BitNotification";

    private static final String SHARED_PREFERENCES_NAME = "com.briverel.cargame.BitNotification";
    private static final String NOTIFICATIONS_ENABLED_KEY = "NOTIFICATIONS_ENABLED_KEY";
    private static final String BASE_URL_KEY = "BASE_URL_KEY";
    private static final String HTTP_USER_AGENT_KEY = "HTTP_USER_AGENT_KEY";
    private static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN_KEY";
    private static final String REGISTRATION_ID_SENT_TO_REST_API_KEY = "REGISTRATION_ID_SENT_TO_REST_API_KEY";

    /** Key for the intent extra holding the message */
    private static final String MESSAGE_KEY = "com.briverel.cargame.message";
    /** Key for the intent extra holding the name of the type of notification */
    private static final String TYPE_KEY = "com.briverel.cargame.type";
    /** If the game was opened from a notification, this key will hold the type of notification which opened the app */
    private static final String OPENED_FROM_NOTIFICATION_TYPE_KEY = "com.briverel.cargame.OpenedFromNotificationType";

    /**
     * Type of the notification that last opened the game; it is set by
     * checkIfStartedFromNotification and never cleared here, so it keeps its old value until
     * another notification opens the game.
     */
    public static String openedFromNotificationType;

    /**
     * The system needs this public no-argument constructor to create the receiver when the alarm
     * broadcast arrives.
     */
    public BitNotification() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract the notification payload sent to broadcast from AlarmService
        String message = intent.getStringExtra(MESSAGE_KEY);
        String type = intent.getStringExtra(TYPE_KEY);

        // The enabled flag is read when the alarm fires, not when it was scheduled, so disabling
        // notifications also silences alarms that are already set.
        if (!isNotificationsEnabled(context)) {
            Log.i(LOG_TAG, "Notifications are turned off, so we do not show notification of type '" + type + "' with message '" + message + "'.");
        } else
        {
            Log.d(LOG_TAG, "Going to show local notification of type '" + type + "' with message '" + message + "'.");

            showNotification(context, message, type);
        }
    }

    /**
     * Builds and posts a notification whose tap launches the main activity with the type attached;
     * it posts nothing when the game is in the foreground or the activity class cannot be loaded.
     */
    public static void showNotification(Context context, String message, String type)
    {
        if (CarGameMainActivity.gameIsActive())
        {
            Log.d(LOG_TAG, "The game is running in foreground, so we do NOT show the notification of type " + type + ".");
        } else
        {
            String unityActivityName = "com.briverel.cargame.CarGameMainActivity";
            Log.d(LOG_TAG, "Unity main activity is '" + unityActivityName + "'.");
            Intent unityMainIntent;
            try {
                // Class.forName resolves the activity by name at run time; a
                // ClassNotFoundException drops this one notification instead of propagating.
                unityMainIntent = new Intent(context, Class.forName(unityActivityName));
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "Error finding unity main activity name. Ignoring notification of type " + type + " having message '" + message + "'. Error is: " + e, e);
                return;
            }


            unityMainIntent.setAction("openActivity");
            markIntentAsBeingStartedFromNotification(unityMainIntent, type);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Every notification uses request code 0 with the same activity intent, so they share
            // one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras with the newest
            // type.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, unityMainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = createNotificationBuilder(message, context);
            notificationBuilder.setContentIntent(contentIntent);

            Notification notification = notificationBuilder.build();

            // Notifications of the same type get the same id, so a new one replaces the one
            // already shown; for example, type "a" maps to id 97.
            int notificationId = mapMessageTypeToInt(type);

            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Stores the type under the extra that checkIfStartedFromNotification reads back.
     */
    public static void markIntentAsBeingStartedFromNotification(Intent intent, String notificationType)
    {
        intent.putExtra(OPENED_FROM_NOTIFICATION_TYPE_KEY, notificationType);
    }

    public static void checkIfStartedFromNotification(Intent intent)
    {
        String type = intent.getStringExtra(BitNotification.OPENED_FROM_NOTIFICATION_TYPE_KEY);
        if (!isEmptyString(type)) {
            Log.d(LOG_TAG, "Race Day was opened from notification type '" + type + "'.");
            openedFromNotificationType = type;
            // Removing the extra stops a later check of the same intent from reporting the
            // notification a second time.
            intent.removeExtra(BitNotification.OPENED_FROM_NOTIFICATION_TYPE_KEY);
        } else
        {
            Log.d(LOG_TAG, "Race Day was started/resumed with an intent that indicated it was NOT started from a notification.");
        }
    }

    /**
     * Writes the flag that isNotificationsEnabled reads; it needs UnityPlayer.currentActivity to
     * be set, because that activity's preferences are used.
     */
    public static void setRemoteNotificationsEnabled(boolean notificationsEnabled)
    {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences sharedPreferences = getSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(NOTIFICATIONS_ENABLED_KEY, notificationsEnabled);
        editor.apply();
        Log.d(LOG_TAG, "Preference with key '" + NOTIFICATIONS_ENABLED_KEY + "' was set to '" + notificationsEnabled + "'.");
    }

    public static void setBaseUrl(String value)
    {
        setStringPreference(BASE_URL_KEY, value);
    }

    public static void setHttpUserAgent(String value)
    {
        setStringPreference(HTTP_USER_AGENT_KEY, value);
    }

    public static void setAccessToken(String value)
    {
        setStringPreference(ACCESS_TOKEN_KEY, value);
    }

    public static void setRegistrationIdSentToRestApi(String value)
    {
        setStringPreference(REGISTRATION_ID_SENT_TO_REST_API_KEY, value);
    }

    /**
     * Shared writer for the four string settings that checkIfTokenIsRefreshed reads; like the
     * boolean setter, it depends on UnityPlayer.currentActivity.
     */
    private static void setStringPreference(String key, String value)
    {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences sharedPreferences = getSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
        // Never write the access token itself to the log
        String loggedValue = ACCESS_TOKEN_KEY.equals(key) ? "***" : value;
        Log.d(LOG_TAG, "Preference with key '" + key + "' was set to '" + loggedValue + "'.");
    }

    public static boolean isNotificationsEnabled(Context context)
    {
        // Defaults to true, so notifications are shown until the flag has been explicitly set to
        // false.
        return getSharedPreferences(context).getBoolean(NOTIFICATIONS_ENABLED_KEY, true);
    }

    public static String getToken()
    {
        // FirebaseInstanceId returns null here while no token has been issued yet.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(LOG_TAG, "Token is '" + token + "'.");
        return token;
    }

    /** Set a one-time alarm that will be used to trigger the onReceive method of this broadcast receiver,
     * which will in turn show the notification.
     * You can cancel this alarm by calling cancelAllPendingLocalNotificationsAndVisibleNotifications. */
    public static void scheduleLocalNotification(String type, String message, int secondsUntilTriggered) throws ClassNotFoundException {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = createPendingIntentForNotification(type, message, activity);

        // Multiplying by 1000L does the arithmetic in long, so large delays do not overflow int;
        // for example, 60 seconds triggers at elapsedRealtime() + 60000 ms.
        long triggerAtMillis = SystemClock.elapsedRealtime() + (secondsUntilTriggered * 1000L);
        // ELAPSED_REALTIME does not wake the device, so the alarm fires once the device is next
        // awake. Every alarm uses the same PendingIntent, so setting a new one replaces any alarm
        // still pending, and only one local notification is scheduled at a time.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, pendingIntent);
        Log.d(LOG_TAG, "Successfully scheduled a notification of type '" + type + "' in " + secondsUntilTriggered + " seconds. Message will be '" + message + "'.");
    }

    public static void cancelAllPendingLocalNotificationsAndVisibleNotifications() throws ClassNotFoundException {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so the empty type and message still match the
        // intent that scheduleLocalNotification used, which cancels its alarm.
        alarmManager.cancel(createPendingIntentForNotification("", "", activity));

        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, remote ones included.
        notificationManager.cancelAll();

        Log.d(LOG_TAG, "Successfully canceled all alarms and removed all pending notifications");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uploads the current Firebase token to the REST API, unless the token is null, equals
     * (ignoring case) the id stored by setRegistrationIdSentToRestApi, or no base URL has been
     * stored yet.
     */
    public static void checkIfTokenIsRefreshed(Context context)
    {
        // Throwable is caught so that a failure during lookup or upload is only logged and never
        // propagates to the calling service.
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken == null)
            {
                Log.w(LOG_TAG, "Refreshed token was null! Ignoring.");
                return;
            }
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            String previousRegistrationIdSentToRestApi = sharedPreferences.getString(REGISTRATION_ID_SENT_TO_REST_API_KEY, null);
            if (previousRegistrationIdSentToRestApi != null &&
                    previousRegistrationIdSentToRestApi.equalsIgnoreCase(refreshedToken))
            {
                Log.d(LOG_TAG, "Refreshed token was the same as the one already sent to Rest API. Ignoring this token: " + refreshedToken);
                return;
            }

            Log.d(LOG_TAG, "Refreshed token, which will be sent to Rest API server: " + refreshedToken);

            String baseUrl = sharedPreferences.getString(BASE_URL_KEY, null);
            // A missing base URL means the game has never stored its settings, so there is nowhere
            // to send the token.
            if (baseUrl == null)
            {
                Log.d(LOG_TAG, "Refreshed token check is invalid: The game has not been started for the first time yet. Ignoring this token: " + refreshedToken);
                return;
            }

            // The access token and user agent may still be null here; they are passed on as
            // stored.
            String accessToken = sharedPreferences.getString(ACCESS_TOKEN_KEY, null);
            String httpUserAgent = sharedPreferences.getString(HTTP_USER_AGENT_KEY, null);
            BitRestApi.sendRegistrationIdToServer(refreshedToken, accessToken, baseUrl, httpUserAgent);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not send registration id to rest API: " + e, e);
        }

    }

    /** Create a PendingIntent to be triggered when the alarm goes off */
    private static PendingIntent createPendingIntentForNotification(String type, String message, Context context) throws ClassNotFoundException
    {
        // An explicit intent aimed at this receiver, so the alarm broadcast reaches onReceive.
        Intent intent = new Intent(context, BitNotification.class);
        intent.putExtra(TYPE_KEY, type);
        intent.putExtra(MESSAGE_KEY, message);

        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time and
        // refreshes its extras with the given type and message.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int mapMessageTypeToInt(String notificationType)
    {
        // Uses the type's hashCode as the notification id; a null type maps to the fixed id 123.
        return notificationType != null ? notificationType.hashCode() : 123;
    }

    public static boolean isEmptyString(String string)
    {
        return (string == null || string.isEmpty());
    }

    /**
     * Sets the title, small icon, expanded text, auto-cancel and default notification sound for
     * msgText; the caller adds the tap intent.
     */
    private static NotificationCompat.Builder createNotificationBuilder(String msgText, Context contextForIntent)
    {
        Context context = contextForIntent.getApplicationContext();

        Resources res = context.getResources();

        String pushTitle = "Race Day";
        int accentColor = 0;
        String iconResourceName = "notification_icon";
        String materialIconName = "notification_icon";

        // getIdentifier looks up the drawable by name in this package and returns 0 when no such
        // drawable exists.
        int iconId = res.getIdentifier(iconResourceName, "drawable", context.getPackageName());
        // From Lollipop on, the id is looked up again under materialIconName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconId = res.getIdentifier(materialIconName, "drawable", context.getPackageName());
        }

        // setAutoCancel(true) dismisses the notification when the user taps it, and BigTextStyle
        // shows the full message when it is expanded.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(pushTitle)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msgText))
                .setContentText(msgText)
                .setTicker(msgText)
                .setAutoCancel(true);
        mBuilder.setColor(accentColor);

        //Sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        return mBuilder;
    }
}
