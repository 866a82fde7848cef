/*
 * Receives remote push messages, reads the JSON string in the data entry named payload, and hands
 * its alert text and type to BitNotification.showNotification. A message is dropped when the user
 * has turned notifications off or when the payload cannot be parsed.
 */
package com.briverel.cargame;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BitMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = "BitMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A missing payload becomes the empty string, which the JSON parse below rejects, so such
        // a message ends in the error log rather than as a notification.
        String payload = (data.get("payload") != null) ? data.get("payload") : "";
        Log.d(LOG_TAG, "Got a push notification. Going to show it. payload is " + payload +
                ". Entire message is: \n" +
                "CollapseKey=" + message.getCollapseKey() +
                "; From=" + message.getFrom() +
                "; MessageId=" + message.getMessageId() +
                "; MessageType=" + message.getMessageType() +
                "; To=" + message.getTo() +
                "; Notification=" + message.getNotification() +
                "; SentTime=" + message.getSentTime() +
                "; TTL=" + message.getTtl() +
                "; data=" + message.getData() +
                "; ");
        // The enabled flag is checked before any parsing, so disabled notifications are only
        // logged and never parsed.
        if (!BitNotification.isNotificationsEnabled(this)) {
            Log.i(LOG_TAG, "Notifications are turned off, so we do not show notification with payload '" + payload + "'.");
        } else
        {
            String msgText;
            String type;
            try {
                // The payload must have the shape {"aps":{"alert":text},"type":name}; a missing
                // key also throws JSONException and ends the method.
                JSONObject json = new JSONObject(payload);
                msgText = json.getJSONObject("aps").getString("alert");
                type = json.getString("type");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Could not parse JSON payload  '" + payload + "': " + e, e);
                return;
            }
            BitNotification.showNotification(getBaseContext(), msgText, type);
        }
    }

}
