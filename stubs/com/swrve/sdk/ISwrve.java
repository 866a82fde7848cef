// Stand-in for the Swrve analytics SDK's interface (not served): the calls that JavaSwrve makes.
package com.swrve.sdk;

import android.content.Context;

import java.util.Map;

public interface ISwrve {
    void initOrBind(Context context, int appId, String apiKey);
    void setResourcesListener(ISwrveResourcesListener listener);
    void onPause();
    void onResume();
    void onDestroy();
    void onLowMemory();
    void event(String name);
    void event(String name, Map<String, String> payload);
    SwrveResourceManager getResourceManager();
    void iapPlay(String productId, double productPrice, String currency, String receipt, String receiptSignature);
    void userUpdate(Map<String, String> attributes);
}
