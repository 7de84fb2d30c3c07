/*
 * Reacts to a refreshed Firebase instance ID token by starting TokenRegistrationService, without
 * reading or passing the token here.
 */
package com.braranix.android.mobile_keyboard.aggregator;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

import unnamed.TokenRegistrationService;

public class MKInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        Intent intent = new Intent(this, TokenRegistrationService.class);
        startService(intent);
    }
}
