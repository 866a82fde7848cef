/*
 * Wraps a shared Swrve SDK instance so every call to it runs on the Android main thread, and
 * reports resource updates to the thread that created the wrapper. The constructor posts a task
 * that gets the instance, inits or binds it with the app id and API key, and registers this object
 * as resources listener. It does not wait for that task. Lifecycle, event, purchase and
 * user-update calls are posted and return at once. The four attribute getters block until the main
 * thread has read the value and return it through a ValueHolder. Tasks on the main-thread handler
 * run in posting order, so every later call runs after _swrve is assigned.
 */
package com.briverel.cargame;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.swrve.sdk.ISwrve;
import com.swrve.sdk.ISwrveResourcesListener;
import com.swrve.sdk.SwrveInstance;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class JavaSwrve implements ISwrveResourcesListener {
    private static final String TAG = "JavaSwrve";

    /**
     * Anonymous Runnables can capture only final locals, so a getter's result is written into a
     * field of a final holder instead.
     */
    private static class ValueHolder<T> {
        T value;
    }

    // Members
    private Handler _androidMainThreadHandler;
    private Handler _apportableMainThreadHandler;
    /**
     * Assigned inside the constructor's posted task and read only in tasks posted later to the
     * same thread.
     */
    private ISwrve _swrve;

    public JavaSwrve(final Context context, final int appId, final String apiKey) {
        _androidMainThreadHandler = new Handler(context.getMainLooper());
        // Needs a Looper on the constructing thread; nativeOnResourcesUpdated is delivered there.
        _apportableMainThreadHandler = new Handler();

        // SwrveSDK: initialize Swrve using initOrBind
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _swrve = SwrveInstance.getInstance();
                _swrve.initOrBind(context, appId, apiKey);
                // The qualified this registers the wrapper rather than the anonymous Runnable as
                // listener.
                _swrve.setResourcesListener(JavaSwrve.this);
            }
        });
    }

    public void onPause() {

        // SwrveSDK: Call onPause when you suspend your application
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _swrve.onPause();
            }
        });
    }

    public void onResume() {

        // SwrveSDK: Call onResume when you resume your application
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _swrve.onResume();
            }
        });
    }

    public void onDestroy() {

        // SwrveSDK: Call onDestroy when you destroy your application
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _swrve.onDestroy();
            }
        });
    }

    public void onLowMemory() {

        // SwrveSDK: Call onLowMemory when you encounter a low memory event
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _swrve.onLowMemory();
            }
        });
    }

    public void event(final String event) {

        // SwrveSDK: Send Swrve an event
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _swrve.event(event);
            }
        });
    }

    /**
     * The payload map is passed by reference and only read when the task runs, so changes the
     * caller makes in the meantime are seen by the SDK.
     */
    public void event(final String event, final HashMap<String, String> payload) {

        // SwrveSDK: Send Swrve an event with a payload
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _swrve.event(event, payload);
            }
        });
    }

    public String getAttributeAsString(final String resourceId, final String attributeId, final String defaultValue) {

        // SwrveSDK: Return a string attribute value for a resource
        final ValueHolder<String> returnValue = new ValueHolder<String>();
        // The holder starts at the default, and the main-thread read replaces it. The default is
        // passed to the SDK as well, for use when the attribute has no value.
        returnValue.value = defaultValue;

        // Must not be called from the main thread: the task would queue behind this wait and never
        // run.
        runOnAndroidMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                returnValue.value = _swrve.getResourceManager().getAttributeAsString(resourceId, attributeId, defaultValue);
            }
        });

        return returnValue.value;
    }

    public int getAttributeAsInt(final String resourceId, final String attributeId, final int defaultValue) {

        // SwrveSDK: Return an integer attribute value for a resource
        final ValueHolder<Integer> returnValue = new ValueHolder<Integer>();
        returnValue.value = defaultValue;

        runOnAndroidMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                returnValue.value = _swrve.getResourceManager().getAttributeAsInt(resourceId, attributeId, defaultValue);
            }
        });

        // The boxed Integer from the holder is unboxed on return.
        return returnValue.value;
    }

    public float getAttributeAsFloat(final String resourceId, final String attributeId, final float defaultValue) {

        // SwrveSDK: Return a float attribute value for a resource
        final ValueHolder<Float> returnValue = new ValueHolder<Float>();
        returnValue.value = defaultValue;

        runOnAndroidMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                returnValue.value = _swrve.getResourceManager().getAttributeAsFloat(resourceId, attributeId, defaultValue);
            }
        });

        // Same pattern as the integer getter, with Float unboxed to float on return.
        return returnValue.value;
    }

    public boolean getAttributeAsBoolean(final String resourceId, final String attributeId, final boolean defaultValue) {

        // SwrveSDK: Return a boolean attribute value for a resource
        final ValueHolder<Boolean> returnValue = new ValueHolder<Boolean>();
        returnValue.value = defaultValue;

        runOnAndroidMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                returnValue.value = _swrve.getResourceManager().getAttributeAsBoolean(resourceId, attributeId, defaultValue);
            }
        });

        // Same pattern again, with Boolean unboxed to boolean on return.
        return returnValue.value;
    }

    public void iapPlay(final String productId, final double productPrice, final String currency,
                        final String purchaseData, final String dataSignature) {

        // SwrveSDK: iap_play
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                // All five purchase details go to the SDK unchanged and in the same order.
                _swrve.iapPlay(productId, productPrice, currency, purchaseData, dataSignature);
            }
        });
    }

    public void userUpdate(final HashMap<String, String> attributes) {

        // SwrveSDK: Send Swrve a current set of a user's attributes
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                // As with event payloads, the attribute map is read when the task runs rather than
                // copied at the call.
                _swrve.userUpdate(attributes);
            }
        });
    }

    @Override
    public void onResourcesUpdated() {
        // The SDK's notice is re-posted to the creating thread before native code runs.
        runOnApportableMainThread(new Runnable() {
            @Override
            public void run() {
                nativeOnResourcesUpdated();
            }
        });
    }

    private void runOnAndroidMainThread(Runnable runnable) {
        _androidMainThreadHandler.post(runnable);
    }

    private void runOnAndroidMainThreadAndWait(Runnable runnable) {
        runOnHandlerAndWait(runnable, _androidMainThreadHandler);
    }

    private void runOnApportableMainThread(Runnable runnable) {
        _apportableMainThreadHandler.post(runnable);
    }

    /**
     * The latch is released only after the task has run, and it makes the task's writes visible to
     * the thread that waits.
     */
    private void runOnHandlerAndWait(final Runnable task, Handler handler) {
        final CountDownLatch doneSignal = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
                doneSignal.countDown();
            }
        });

        // An interrupt is logged and the wait resumes, so a getter never returns before its read
        // has finished.
        while(true) {
            try {
                doneSignal.await();
                break;
            }
            catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for runnable", e);
            }
        }
    }

    // Native methods

    private native void nativeOnResourcesUpdated();
}
