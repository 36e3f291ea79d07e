package com.lorvevio.chat;

import com.lorvevio.chat.listeners.SubscriptionListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.SubscribeListener;

/**
 * The user's roster on the connection. Requests to subscribe to the user's presence are answered
 * as the subscription mode says (manual leaves them to the app) and reported to the listener on
 * the main thread.
 */
public class LorvevioRoster {

    private final Roster roster;

    /**
     * A null mode keeps the roster's current one (manual, as the chat service sets it).
     */
    public LorvevioRoster(XMPPConnection connection, SubscriptionMode mode, final SubscriptionListener listener) {
        roster = Roster.getInstanceFor(connection);
        if (mode != null) {
            // This enum's constant names match Smack's, so valueOf maps them one to one. Renaming
            // a constant breaks the mapping at runtime.
            roster.setSubscriptionMode(Roster.SubscriptionMode.valueOf(mode.name()));
        }
        // Read before the listener is added, because adding one switches the roster to manual.
        final Roster.SubscriptionMode chosen = roster.getSubscriptionMode();
        if (listener != null) {
            // Smack turns the mode to manual once a listener is added, so the listener answers
            roster.addSubscribeListener((from, presence) -> {
                final int userId = JIDHelper.INSTANCE.parseUserId(from);
                LorvevioChatService.HANDLER.post(() -> listener.subscriptionRequested(userId));
                // Null means this listener gives no answer, which leaves the request to the app.
                return chosen == Roster.SubscriptionMode.accept_all ? SubscribeListener.SubscribeAnswer.Approve
                        : chosen == Roster.SubscriptionMode.reject_all ? SubscribeListener.SubscribeAnswer.Deny : null;
            });
        }
    }

    public enum SubscriptionMode {
        accept_all,
        reject_all,
        manual
    }
}
