// Stand-in for the Swrve analytics SDK (not served; an analytics service that is not rebuilt
// here): events, purchases and user updates are queued on the device, one JSON line each in the
// app's files folder, for a sender that does not exist here; the user's resources are those cached
// in swrve_resources.json in the same folder, read at initOrBind, after which the resources
// listener is told.
package com.swrve.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class SwrveInstance implements ISwrve {
    private static final String TAG = "Swrve";
    static final String RESOURCES_FILE = "swrve_resources.json";
    static final String EVENT_QUEUE_FILE = "swrve_event_queue.jsonl";

    private static final SwrveInstance INSTANCE = new SwrveInstance();

    private File filesDir;
    private ISwrveResourcesListener resourcesListener;
    private SwrveResourceManager resourceManager = new SwrveResourceManager(new JSONObject());

    public static ISwrve getInstance() {
        return INSTANCE;
    }

    @Override
    public void initOrBind(Context context, int appId, String apiKey) {
        filesDir = context.getApplicationContext().getFilesDir();
        File cache = new File(filesDir, RESOURCES_FILE);
        if (!cache.exists()) {
            return;
        }
        try {
            resourceManager = new SwrveResourceManager(new JSONObject(FileUtils.readFileToString(cache, "UTF-8")));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not read cached resources of app " + appId, e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resourcesListener != null) {
                    resourcesListener.onResourcesUpdated();
                }
            }
        });
    }

    @Override
    public void setResourcesListener(ISwrveResourcesListener listener) {
        resourcesListener = listener;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void event(String name) {
        queue("event", "name", name);
    }

    @Override
    public void event(String name, Map<String, String> payload) {
        queue("event", "name", name, "payload", new JSONObject(payload));
    }

    @Override
    public SwrveResourceManager getResourceManager() {
        return resourceManager;
    }

    @Override
    public void iapPlay(String productId, double productPrice, String currency, String receipt, String receiptSignature) {
        queue("iap", "product_id", productId, "cost", productPrice, "local_currency", currency,
                "receipt", receipt, "receipt_signature", receiptSignature);
    }

    @Override
    public void userUpdate(Map<String, String> attributes) {
        queue("user", "attributes", new JSONObject(attributes));
    }

    /** Appends one event of the given type, with the given name/value pairs, to the queue file. */
    private void queue(String type, Object... namesAndValues) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type).put("time", System.currentTimeMillis());
            for (int i = 0; i < namesAndValues.length; i += 2) {
                event.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            FileUtils.writeStringToFile(new File(filesDir, EVENT_QUEUE_FILE), event + "\n", "UTF-8", true);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not queue " + event, e);
        }
    }
}
