// Stand-in for the MoPub ads SDK's error codes (the served versions lack the API the project calls;
// ad services are not rebuilt here).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID
}
