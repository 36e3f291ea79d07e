/*
 * Implements TokenProvider on the FirebaseInstanceId singleton, fetched once in the constructor.
 * Both methods pass the sender id with the fixed "FCM" scope and let Firebase's IOException
 * propagate.
 */
package com.lorvevio.pushnotifications.services.tokens;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

class FcmTokenProvider implements TokenProvider {

    private FirebaseInstanceId instanceId;

    public FcmTokenProvider() {
        instanceId = FirebaseInstanceId.getInstance();
    }

    @Override
    public String getToken(String senderId) throws IOException {
        return instanceId.getToken(senderId, "FCM");
    }

    @Override
    public void deleteToken(String senderId) throws IOException {
        instanceId.deleteToken(senderId, "FCM");
    }
}
