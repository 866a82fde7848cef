// Stand-in for Firebase's RemoteMessage (the push service can't be had here): a message read from
// the extras of the intent that delivered it; its string extras are its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getMessageId() {
        return extras.getString("message_id");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public String getTo() {
        return extras.getString("to");
    }

    /** Messages delivered here are data messages: they carry no notification part. */
    public Object getNotification() {
        return null;
    }

    public long getSentTime() {
        return extras.getLong("sent_time");
    }

    public int getTtl() {
        return extras.getInt("ttl");
    }
}
