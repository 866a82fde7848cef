/*
 * Bridges a MoPub interstitial ad between the thread that constructs this object and the Android
 * main thread. Work on the ad (creating, loading, showing) is posted to the main thread. Listener
 * callbacks are posted back to a handler on the constructing thread, where they call matching
 * native methods without arguments. The constructor blocks until the interstitial exists, so later
 * calls find it assigned. isReady is the one call that reads the ad directly on the caller's
 * thread.
 */
package com.briverel.cargame;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.concurrent.CountDownLatch;

public class BITMoPubInterstitialBridge implements MoPubInterstitial.InterstitialAdListener {
    private static final String TAG = "BITMoPubInterstitialBridge";

    // Members
    private Handler _androidMainThreadHandler;
    /**
     * Bound to the constructing thread's Looper; native callbacks are delivered there, so that
     * thread must keep its Looper running.
     */
    private Handler _apportableThreadHandler;
    private MoPubInterstitial _interstitial;
    private Activity _activity;

    public BITMoPubInterstitialBridge(final Activity activity, final String adUnitId)
    {
        _activity = activity;
        // A Handler created without a Looper argument uses the current thread's Looper and throws
        // if that thread has none.
        _apportableThreadHandler = new Handler();
        _androidMainThreadHandler = new Handler(_activity.getMainLooper());

        // The constructor must not run on the main thread: it would wait for a task queued behind
        // itself and never return.
        runOnAndroidMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                _interstitial = new MoPubInterstitial(activity, adUnitId);
                // The qualified this is needed because a plain this inside the anonymous Runnable
                // would refer to the Runnable.
                _interstitial.setInterstitialAdListener(BITMoPubInterstitialBridge.this);
            }
        });
    }

    public boolean isReady() {
        return _interstitial.isReady();
    }

    public void load() {
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _interstitial.load();
            }
        });
    }

    public void show() {
        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                _interstitial.show();
            }
        });
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Each ad event is re-posted to the constructing thread before native code sees it; the
        // interstitial and error code are not forwarded.
        runOnApportableThread(new Runnable() {
            @Override
            public void run() {
                nativeOnInterstitialLoaded();
            }
        });

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        runOnApportableThread(new Runnable() {
            @Override
            public void run() {
                nativeOnInterstitialFailed();
            }
        });

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        runOnApportableThread(new Runnable() {
            @Override
            public void run() {
                nativeOnInterstitialShown();
            }
        });

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        runOnApportableThread(new Runnable() {
            @Override
            public void run() {
                nativeOnInterstitialClicked();
            }
        });

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        runOnApportableThread(new Runnable() {
            @Override
            public void run() {
                nativeOnInterstitialDismissed();
            }
        });

    }

    private void runOnAndroidMainThread(Runnable runnable) {
        _androidMainThreadHandler.post(runnable);
    }

    private void runOnAndroidMainThreadAndWait(Runnable runnable) {
        runOnHandlerAndWait(runnable, _androidMainThreadHandler);
    }

    private void runOnApportableThread(Runnable runnable) {
        _apportableThreadHandler.post(runnable);
    }

    private void runOnApportableThreadAndWait(Runnable runnable) {
        runOnHandlerAndWait(runnable, _apportableThreadHandler);
    }

    /**
     * The task is posted and the latch is released only after it has run. The latch also makes the
     * task's writes visible to the waiting thread.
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

        // An interrupt is logged and the wait resumes, so the method returns only after the task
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

    private native void nativeOnInterstitialLoaded();
    private native void nativeOnInterstitialFailed();
    private native void nativeOnInterstitialShown();
    private native void nativeOnInterstitialClicked();
    private native void nativeOnInterstitialDismissed();
}
