/*
 * Supplies a TokenProvider without callers naming its implementation.
 */
package com.lorvevio.pushnotifications.services.tokens;

public interface TokenProviderSource {
    TokenProvider getTokenProvider();
}
