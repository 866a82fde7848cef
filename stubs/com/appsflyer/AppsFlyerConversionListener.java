// Stand-in for the AppsFlyer attribution SDK's conversion listener (the served versions lack the
// API the project calls; attribution services are not rebuilt here).
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);
    void onInstallConversionFailure(String errorMessage);
    void onAppOpenAttribution(Map<String, String> attributionData);
}
