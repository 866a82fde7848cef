// Stand-in for the Swrve analytics SDK's resources listener (not served).
package com.swrve.sdk;

public interface ISwrveResourcesListener {
    void onResourcesUpdated();
}
