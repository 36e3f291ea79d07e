/*
 * Fetches or deletes a push token for a sender id; either may throw IOException.
 */
package com.lorvevio.pushnotifications.services.tokens;

import java.io.IOException;

public interface TokenProvider {

    String getToken(String senderId) throws IOException;

    void deleteToken(String senderId) throws IOException;
}
