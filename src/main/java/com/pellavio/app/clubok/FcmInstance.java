/*
 * On a Firebase push-token refresh, reads the new token, calls My.register_server through
 * sendRegistrationToServer, and logs the refresh without the token value.
 */
package com.pellavio.app.clubok;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmInstance extends FirebaseInstanceIdService {

    private static final String TAG = "FcmInstance";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
        Log.d(TAG, "Push token refreshed");
    }

    private void sendRegistrationToServer(String token) {
        My.register_server();
    }
}
