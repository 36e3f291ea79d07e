package com.lorvevio.chat.listeners;

/**
 * A user asks to see the current user's presence (roster subscription in manual mode).
 */
public interface SubscriptionListener {

    /**
     * userId is a plain int here, unlike the Integer ids elsewhere.
     */
    void subscriptionRequested(int userId);
}
