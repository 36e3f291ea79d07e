package com.lorvevio.pushnotifications.services.tokens;

/**
 * Gives the token provider of the push service in use, Firebase Cloud Messaging.
 */
public class TokenProviderBuilder implements TokenProviderSource {

    /**
     * Each call gives a new FcmTokenProvider; nothing is cached.
     */
    public TokenProvider build() {
        return getTokenProvider();
    }

    @Override
    public TokenProvider getTokenProvider() {
        return new FcmTokenProvider();
    }
}
