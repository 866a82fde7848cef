/*
 * Forwards each Firebase instance ID token refresh to BitNotification, which decides whether to
 * upload the new token.
 */
package com.briverel.cargame;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class BitInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        BitNotification.checkIfTokenIsRefreshed(getApplicationContext());
    }

}
