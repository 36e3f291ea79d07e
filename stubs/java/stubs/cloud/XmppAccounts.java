/*
 * The per-user data of the chat stand-in's XMPP server (see XmppServer): rosters and presence
 * subscriptions, privacy lists and their blocking, and last activity. Kept in memory.
 */
package stubs.cloud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class XmppAccounts {

    private static final String ROSTER_NS = "jabber:iq:roster";
    private static final String PRIVACY_NS = "jabber:iq:privacy";
    private static final long STARTED = System.currentTimeMillis();

    /** Each user's roster items (item elements as the roster shows them) by contact bare JID. */
    private static final Map<Integer, Map<String, XmppElement>> ROSTERS = new ConcurrentHashMap<>();
    /** Each user's privacy lists (list elements) by name, and the name of the default one. */
    private static final Map<Integer, Map<String, XmppElement>> PRIVACY = new ConcurrentHashMap<>();
    private static final Map<Integer, String> DEFAULT_LISTS = new ConcurrentHashMap<>();
    /** When each user was last seen going unavailable. */
    private static final Map<Integer, Long> LAST_SEEN = new ConcurrentHashMap<>();
    private static int pushes;

    private XmppAccounts() {
    }

    // ---- roster

    private static Map<String, XmppElement> roster(int userId) {
        return ROSTERS.computeIfAbsent(userId, id -> new LinkedHashMap<>());
    }

    /** The user's contacts whose subscription includes the part ("to": the user sees them, "from": they see the user). */
    static synchronized List<Integer> contacts(int userId, String part) {
        List<Integer> contacts = new ArrayList<>();
        for (XmppElement item : roster(userId).values()) {
            String subscription = item.attr("subscription");
            int contact = XmppServer.userOf(item.attr("jid"));
            if (contact != 0 && (part.equals(subscription) || "both".equals(subscription))) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    static synchronized XmppElement roster(XmppSession session, XmppElement iq, XmppElement query) {
        Map<String, XmppElement> items = roster(session.userId);
        if ("get".equals(iq.attr("type"))) {
            XmppElement answer = new XmppElement("query", ROSTER_NS);
            for (XmppElement item : items.values()) {
                answer.add(item.copy());
            }
            return XmppServer.result(iq, session.jid, answer);
        }
        XmppElement item = query.child("item", null);
        if (item == null || item.attr("jid") == null) {
            return XmppServer.error(iq, "bad-request", session.jid);
        }
        String jid = XmppServer.bare(item.attr("jid"));
        XmppElement existing = items.get(jid);
        XmppElement stored = item.copy().attr("jid", jid);
        if ("remove".equals(item.attr("subscription"))) {
            // Removing an item here only drops it from this user's roster, whereas an XMPP server
            // also cancels both subscriptions and sends unsubscribe and unsubscribed presence to
            // the contact.
            items.remove(jid);
        } else {
            stored.attr("subscription", existing == null ? "none" : existing.attr("subscription"))
                    .attr("ask", existing == null ? null : existing.attr("ask"));
            items.put(jid, stored);
        }
        push(session.userId, stored);
        return XmppServer.result(iq, session.jid, null);
    }

    private static void push(int userId, XmppElement item) {
        for (XmppSession session : XmppServer.sessionsOf(userId)) {
            session.deliver(new XmppElement("iq", null).attr("type", "set").attr("id", "push" + (++pushes))
                    .attr("to", session.jid).add(new XmppElement("query", ROSTER_NS).add(item.copy())));
        }
    }

    private static XmppElement item(int userId, int contact) {
        return roster(userId).computeIfAbsent(XmppServer.jidOf(contact),
                jid -> new XmppElement("item", null).attr("jid", jid).attr("subscription", "none"));
    }

    /** Turns one part ("to" or "from") of the item's subscription on or off and pushes the item. */
    private static void change(int userId, int contact, String part, boolean on, boolean clearAsk) {
        XmppElement item = item(userId, contact);
        String state = item.attr("subscription");
        boolean to = "to".equals(state) || "both".equals(state);
        boolean from = "from".equals(state) || "both".equals(state);
        if ("to".equals(part)) {
            to = on;
        } else {
            from = on;
        }
        item.attr("subscription", to && from ? "both" : to ? "to" : from ? "from" : "none");
        if (clearAsk) {
            item.attr("ask", null);
        }
        push(userId, item);
    }

    /**
     * The user's subscription presence to a contact: subscribe asks, subscribed grants the contact
     * the user's presence, unsubscribe and unsubscribed end a subscription. Both rosters follow,
     * and the presence goes on to the contact's sessions.
     */
    static synchronized void subscription(XmppSession session, int contact, String type) {
        int user = session.userId;
        switch (type) {
            case "subscribe":
                push(user, item(user, contact).attr("ask", "subscribe"));
                break;
            case "subscribed":
                change(user, contact, "from", true, false);
                change(contact, user, "to", true, true);
                break;
            case "unsubscribe":
                change(user, contact, "to", false, true);
                change(contact, user, "from", false, false);
                break;
            default:
                change(user, contact, "from", false, false);
                change(contact, user, "to", false, true);
                break;
        }
        XmppElement presence = new XmppElement("presence", null).attr("type", type).attr("from", XmppServer.jidOf(user));
        for (XmppSession target : XmppServer.sessionsOf(contact)) {
            target.deliver(presence.copy().attr("to", target.jid));
            if ("subscribed".equals(type)) {
                XmppServer.sendPresences(user, target);
            }
        }
    }

    // ---- privacy lists

    private static Map<String, XmppElement> lists(int userId) {
        return PRIVACY.computeIfAbsent(userId, id -> new LinkedHashMap<>());
    }

    static synchronized XmppElement privacy(XmppSession session, XmppElement iq, XmppElement query) {
        Map<String, XmppElement> lists = lists(session.userId);
        XmppElement list = query.child("list", null);
        XmppElement active = query.child("active", null);
        XmppElement fallback = query.child("default", null);
        if ("get".equals(iq.attr("type"))) {
            XmppElement answer = new XmppElement("query", PRIVACY_NS);
            if (list != null) {
                XmppElement stored = lists.get(list.attr("name"));
                return stored == null ? XmppServer.error(iq, "item-not-found", session.jid)
                        : XmppServer.result(iq, session.jid, answer.add(stored.copy()));
            }
            answer.add(new XmppElement("active", null).attr("name", session.activePrivacyList));
            answer.add(new XmppElement("default", null).attr("name", DEFAULT_LISTS.get(session.userId)));
            for (String name : lists.keySet()) {
                answer.add(new XmppElement("list", null).attr("name", name));
            }
            return XmppServer.result(iq, session.jid, answer);
        }
        if (active != null || fallback != null) {
            String name = (active != null ? active : fallback).attr("name");
            if (name != null && !lists.containsKey(name)) {
                return XmppServer.error(iq, "item-not-found", session.jid);
            }
            if (active != null) {
                session.activePrivacyList = name;
            } else if (name == null) {
                DEFAULT_LISTS.remove(session.userId);
            } else {
                DEFAULT_LISTS.put(session.userId, name);
            }
            return XmppServer.result(iq, session.jid, null);
        }
        if (list == null || list.attr("name") == null) {
            return XmppServer.error(iq, "bad-request", session.jid);
        }
        String name = list.attr("name");
        if (list.children.isEmpty()) {
            // An empty list is removed even while it is a session's active list or the user's
            // default list, whereas the XMPP privacy-lists protocol answers that request with a
            // conflict error.
            lists.remove(name);
        } else {
            lists.put(name, list.copy().attr("xmlns", null));
        }
        for (XmppSession own : XmppServer.sessionsOf(session.userId)) {
            own.deliver(new XmppElement("iq", null).attr("type", "set").attr("id", "push" + (++pushes)).attr("to", own.jid)
                    .add(new XmppElement("query", PRIVACY_NS).add(new XmppElement("list", null).attr("name", name))));
        }
        return XmppServer.result(iq, session.jid, null);
    }

    /**
     * Whether the session's active list (else its user's default list) denies this kind of stanza
     * (message, iq, presence-in, presence-out) exchanged with the other JID: the first item in
     * order that matches the JID and applies to the kind decides.
     */
    static synchronized boolean blocks(XmppSession session, String other, String kind) {
        String name = session.activePrivacyList != null ? session.activePrivacyList : DEFAULT_LISTS.get(session.userId);
        XmppElement list = name == null ? null : lists(session.userId).get(name);
        if (list == null) {
            return false;
        }
        List<XmppElement> items = new ArrayList<>(list.children);
        items.sort(Comparator.comparingInt(item -> Integer.parseInt(item.attr("order") == null ? "0" : item.attr("order"))));
        XmppElement contact = roster(session.userId).get(XmppServer.bare(other));
        for (XmppElement item : items) {
            String type = item.attr("type");
            String value = item.attr("value");
            boolean matches = type == null
                    || "jid".equals(type) && (other.equals(value) || XmppServer.bare(other).equals(value) || XmppServer.domainOf(other).equals(value))
                    || "subscription".equals(type) && value.equals(contact == null ? "none" : contact.attr("subscription"))
                    || "group".equals(type) && contact != null
                    && contact.children.stream().anyMatch(group -> "group".equals(group.name) && group.text.equals(value));
            if (matches && (item.children.isEmpty() || item.child(kind, null) != null)) {
                return "deny".equals(item.attr("action"));
            }
        }
        return false;
    }

    // ---- last activity

    static void seen(int userId) {
        for (XmppSession session : XmppServer.sessionsOf(userId)) {
            if (session.presence != null) {
                return;
            }
        }
        LAST_SEEN.put(userId, System.currentTimeMillis());
    }

    /** Seconds since the user was last available (0 while available), or since the server started for userId 0. */
    static XmppElement lastActivity(XmppElement iq, int userId, String to) {
        long since;
        if (userId == 0) {
            since = STARTED;
        } else {
            boolean online = false;
            for (XmppSession session : XmppServer.sessionsOf(userId)) {
                online |= session.presence != null;
            }
            Long seen = LAST_SEEN.get(userId);
            if (!online && seen == null) {
                return XmppServer.error(iq, "item-not-found", to);
            }
            since = online ? System.currentTimeMillis() : seen;
        }
        return XmppServer.result(iq, to, new XmppElement("query", "jabber:iq:last")
                .attr("seconds", (System.currentTimeMillis() - since) / 1000));
    }
}
