/*
 * Stands in for the SDK cloud's XMPP chat server, chat.lorvevio.example (here 127.0.0.2:5222),
 * which cannot be had. A small working server: STARTTLS with the stand-ins' certificate, the SDK's
 * X-LORVEVIO SASL mechanism checked against the users' passwords and the REST side's session
 * tokens (XmppSession), resource binding, stream management without resumption, presence, the
 * routing of one-to-one messages and of the messages of group dialogs' rooms (muc.<domain>) to
 * the dialogs' occupants, carbons, and the IQs the SDK sends: ping, roster, privacy lists and last
 * activity (XmppAccounts), carbons, disco and the mobile mode.
 *
 * Started by CloudServer.start(); its users, sessions and dialogs are CloudStore's.
 */
package stubs.cloud;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLInputFactory;

public final class XmppServer {

    static final String DOMAIN = "chat.lorvevio.example";
    static final String MUC_DOMAIN = "muc." + DOMAIN;
    static final int PORT = 5222;
    static final XMLInputFactory XML = XMLInputFactory.newInstance();
    private static final String MUC_USER_NS = "http://jabber.org/protocol/muc#user";
    private static final String CARBONS_NS = "urn:xmpp:carbons:2";

    /** Bound sessions by full JID. */
    private static final Map<String, XmppSession> SESSIONS = new ConcurrentHashMap<>();

    private XmppServer() {
    }

    static void start(final SSLContext tls) throws IOException {
        XML.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(CloudServer.HOST));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(new XmppSession(socket, tls), "chat-stand-in");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "chat-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // ---- JIDs and sessions

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String resourceOf(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    static String domainOf(String jid) {
        String bare = bare(jid);
        return bare.substring(bare.indexOf('@') + 1);
    }

    /** The user of a JID of the chat domain whose local part is a known user's id, else 0. */
    static int userOf(String jid) {
        String bare = bare(jid);
        int at = bare.indexOf('@');
        if (at < 0 || !DOMAIN.equals(bare.substring(at + 1))) {
            return 0;
        }
        try {
            int id = Integer.parseInt(bare.substring(0, at));
            return CloudStore.get().table("users").get(id) == null ? 0 : id;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String jidOf(int userId) {
        return userId + "@" + DOMAIN;
    }

    static List<XmppSession> sessionsOf(int userId) {
        List<XmppSession> sessions = new ArrayList<>();
        for (XmppSession session : SESSIONS.values()) {
            if (session.userId == userId) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    static void bound(XmppSession session) {
        XmppSession previous = SESSIONS.put(session.jid, session);
        if (previous != null && previous != session) {
            previous.jid = null;
            previous.streamError("conflict");
        }
    }

    static void closed(XmppSession session) {
        if (session.jid == null || !SESSIONS.remove(session.jid, session)) {
            return;
        }
        if (session.presence != null) {
            session.presence = null;
            broadcast(session, new XmppElement("presence", null).attr("type", "unavailable").attr("from", session.jid));
        }
        XmppAccounts.seen(session.userId);
    }

    // ---- routing

    static void route(XmppSession session, XmppElement stanza) {
        switch (stanza.name) {
            case "message":
                message(session, stanza);
                break;
            case "presence":
                presence(session, stanza);
                break;
            case "iq":
                iq(session, stanza);
                break;
            default:
                break;
        }
    }

    /**
     * To a full JID: that session (and received carbons to the user's others); to a bare JID: every
     * session of the user. Messages to users without sessions are dropped: the service's history
     * keeps those sent with save_to_history.
     */
    private static void message(XmppSession session, XmppElement message) {
        String to = message.attr("to");
        if (to == null) {
            return;
        }
        if (MUC_DOMAIN.equals(domainOf(to))) {
            roomMessage(session, message);
            return;
        }
        int recipient = userOf(to);
        if (recipient == 0) {
            // An unknown recipient gets item-not-found back here, unlike RFC 6121, under which a
            // server either ignores a message to an account that does not exist or answers it with
            // service-unavailable.
            bounce(session, message, "item-not-found");
            return;
        }
        ChatRoutes.saveFromChat(session.userId, message);
        XmppSession addressed = resourceOf(to) == null ? null : SESSIONS.get(to);
        boolean chat = "chat".equals(message.attr("type")) && message.child("private", CARBONS_NS) == null;
        for (XmppSession target : sessionsOf(recipient)) {
            if (addressed == null || target == addressed) {
                if (!XmppAccounts.blocks(target, session.jid, "message")) {
                    target.deliver(message);
                }
            } else if (chat && target.carbons) {
                target.deliver(carbon("received", message, target));
            }
        }
        if (chat) {
            for (XmppSession own : sessionsOf(session.userId)) {
                if (own != session && own.carbons) {
                    own.deliver(carbon("sent", message, own));
                }
            }
        }
    }

    private static XmppElement carbon(String direction, XmppElement message, XmppSession target) {
        XmppElement forwarded = new XmppElement("forwarded", "urn:xmpp:forward:0").add(message.copy().attr("xmlns", "jabber:client"));
        return new XmppElement("message", null).attr("type", message.attr("type")).attr("from", bare(target.jid))
                .attr("to", target.jid).add(new XmppElement(direction, CARBONS_NS).add(forwarded));
    }

    /** A group dialog's room passes an occupant's groupchat message to every occupant. */
    private static void roomMessage(XmppSession session, XmppElement message) {
        JsonObject dialog = ChatRoutes.dialogByRoom(bare(message.attr("to")));
        if (dialog == null) {
            bounce(session, message, "item-not-found");
        } else if (!ChatRoutes.isOccupant(dialog, session.userId)) {
            bounce(session, message, "not-acceptable");
        } else if (!"groupchat".equals(message.attr("type"))) {
            bounce(session, message, "feature-not-implemented");
        } else {
            ChatRoutes.saveFromChat(session.userId, message);
            toRoom(dialog, session.userId, message);
        }
    }

    /** Sends a message to every session of the dialog's occupants, from room/senderId. */
    static void toRoom(JsonObject dialog, int senderId, XmppElement message) {
        String room = dialog.get("xmpp_room_jid").getAsString();
        // Every session of every occupant of the dialog gets the message, whether or not that
        // session entered the room with presence. This is unlike an XEP-0045 room, which sends
        // groupchat messages only to the occupants who have joined it and accepts them only from
        // those occupants.
        for (int occupant : ChatRoutes.occupants(dialog)) {
            for (XmppSession target : sessionsOf(occupant)) {
                target.deliver(message.copy().attr("from", room + "/" + senderId).attr("to", target.jid));
            }
        }
    }

    /** Sends a message to every session of the user, from the sender's bare JID. */
    static void toUser(int recipient, int senderId, XmppElement message) {
        for (XmppSession target : sessionsOf(recipient)) {
            target.deliver(message.copy().attr("from", jidOf(senderId)).attr("to", target.jid));
        }
    }

    private static void presence(XmppSession session, XmppElement presence) {
        String to = presence.attr("to");
        String type = presence.attr("type");
        if (to == null) {
            if (type == null || "unavailable".equals(type)) {
                boolean initial = type == null && !session.initialPresence;
                session.presence = type == null ? presence : null;
                session.initialPresence = true;
                broadcast(session, presence);
                if (type != null) {
                    XmppAccounts.seen(session.userId);
                }
                if (initial) {
                    for (int contact : XmppAccounts.contacts(session.userId, "to")) {
                        sendPresences(contact, session);
                    }
                    sendPresences(session.userId, session);
                }
            }
            return;
        }
        if (MUC_DOMAIN.equals(domainOf(to))) {
            roomPresence(session, presence);
            return;
        }
        int contact = userOf(to);
        if (contact == 0) {
            return;
        }
        if (type != null && (type.startsWith("subscribe") || type.startsWith("unsubscribe"))) {
            XmppAccounts.subscription(session, contact, type);
            return;
        }
        for (XmppSession target : sessionsOf(contact)) {
            if (resourceOf(to) == null || target.jid.equals(to)) {
                target.deliver(presence);
            }
        }
    }

    /** A session's presence goes to its user's other sessions and to the users subscribed to it. */
    static void broadcast(XmppSession session, XmppElement presence) {
        List<Integer> users = new ArrayList<>(XmppAccounts.contacts(session.userId, "from"));
        users.add(session.userId);
        for (int user : users) {
            for (XmppSession target : sessionsOf(user)) {
                if (target != session && target.initialPresence && !XmppAccounts.blocks(session, target.jid, "presence-out")
                        && !XmppAccounts.blocks(target, session.jid, "presence-in")) {
                    target.deliver(presence.copy().attr("to", target.jid));
                }
            }
        }
    }

    /** The current presences of the user's available sessions, to the target. */
    static void sendPresences(int userId, XmppSession target) {
        for (XmppSession source : sessionsOf(userId)) {
            XmppElement presence = source.presence;
            if (source != target && presence != null && !XmppAccounts.blocks(target, source.jid, "presence-in")) {
                target.deliver(presence.copy().attr("to", target.jid));
            }
        }
    }

    /** Entering a dialog's room: its occupants are let in (self-presence, status 110), others refused. */
    private static void roomPresence(XmppSession session, XmppElement presence) {
        String to = presence.attr("to");
        JsonObject dialog = ChatRoutes.dialogByRoom(bare(to));
        if (dialog == null || resourceOf(to) == null || !ChatRoutes.isOccupant(dialog, session.userId)) {
            bounce(session, presence, "registration-required");
            return;
        }
        boolean leaving = "unavailable".equals(presence.attr("type"));
        boolean owner = dialog.get("user_id").getAsInt() == session.userId;
        XmppElement x = new XmppElement("x", MUC_USER_NS)
                .add(new XmppElement("item", null).attr("affiliation", owner ? "owner" : "member")
                        .attr("role", leaving ? "none" : "participant").attr("jid", session.jid))
                .add(new XmppElement("status", null).attr("code", "110"));
        // Only the joining or leaving session gets a presence here: the self-presence with status
        // 110. This is unlike an XEP-0045 room, which also sends the joiner the presences of the
        // occupants already there, and tells those occupants of the join or leave.
        session.deliver(new XmppElement("presence", null).attr("from", to).attr("to", session.jid)
                .attr("type", leaving ? "unavailable" : null).add(x));
    }

    /**
     * IQs to the server or to the user's own account are answered here; to another user's full JID
     * they are routed, to a bare JID only last activity is answered.
     */
    private static void iq(XmppSession session, XmppElement iq) {
        String to = iq.attr("to");
        String type = iq.attr("type");
        boolean request = "get".equals(type) || "set".equals(type);
        XmppElement query = iq.children.isEmpty() ? null : iq.children.get(0);
        if (to == null || to.equals(DOMAIN) || to.equals(bare(session.jid))) {
            if (request) {
                session.deliver(query == null ? error(iq, "bad-request", session.jid) : serverIq(session, iq, query));
            }
            return;
        }
        XmppSession target = SESSIONS.get(to);
        if (target != null && !XmppAccounts.blocks(target, session.jid, "iq")) {
            target.deliver(iq);
        } else if (request && resourceOf(to) == null && query != null && "jabber:iq:last".equals(query.ns) && userOf(to) != 0) {
            session.deliver(XmppAccounts.lastActivity(iq, userOf(to), session.jid));
        } else if (request) {
            session.deliver(error(iq, "service-unavailable", session.jid));
        }
    }

    private static XmppElement serverIq(XmppSession session, XmppElement iq, XmppElement query) {
        String ns = query.ns == null ? "" : query.ns;
        switch (ns) {
            case "urn:xmpp:ping":
            case "urn:ietf:params:xml:ns:xmpp-session":
                return result(iq, session.jid, null);
            case "jabber:iq:roster":
                return XmppAccounts.roster(session, iq, query);
            case "jabber:iq:privacy":
                return XmppAccounts.privacy(session, iq, query);
            case "jabber:iq:last":
                return XmppAccounts.lastActivity(iq, iq.attr("to") == null || iq.attr("to").equals(DOMAIN) ? 0 : session.userId, session.jid);
            case CARBONS_NS:
                session.carbons = "enable".equals(query.localName());
                return result(iq, session.jid, null);
            case "http://tigase.org/protocol/mobile#v2":
                session.setInactive("true".equals(query.attr("enable")));
                return result(iq, session.jid, null);
            case "http://jabber.org/protocol/disco#info":
                XmppElement info = new XmppElement("query", ns)
                        .add(new XmppElement("identity", null).attr("category", "server").attr("type", "im"));
                for (String feature : new String[] {ns, "urn:xmpp:ping", "jabber:iq:roster", "jabber:iq:privacy",
                        "jabber:iq:last", CARBONS_NS, "urn:xmpp:sm:3"}) {
                    info.add(new XmppElement("feature", null).attr("var", feature));
                }
                return result(iq, session.jid, info);
            case "http://jabber.org/protocol/disco#items":
                return result(iq, session.jid, new XmppElement("query", ns)
                        .add(new XmppElement("item", null).attr("jid", MUC_DOMAIN)));
            default:
                return error(iq, "service-unavailable", session.jid);
        }
    }

    static XmppElement result(XmppElement iq, String to, XmppElement payload) {
        XmppElement result = new XmppElement("iq", null).attr("type", "result").attr("id", iq.attr("id"))
                .attr("from", iq.attr("to")).attr("to", to);
        return payload == null ? result : result.add(payload);
    }

    /** The stanza sent back as an error of that condition (to the sender, or to when given). */
    static XmppElement error(XmppElement stanza, String condition, String to) {
        String errorType = condition.equals("bad-request") || condition.equals("not-acceptable") ? "modify"
                : condition.equals("forbidden") || condition.equals("not-authorized") || condition.equals("registration-required")
                ? "auth" : "cancel";
        return stanza.copy().attr("type", "error").attr("from", stanza.attr("to")).attr("to", to == null ? stanza.attr("from") : to)
                .add(new XmppElement("error", null).attr("type", errorType).add(new XmppElement(condition, XmppSession.STANZAS_NS)));
    }

    private static void bounce(XmppSession session, XmppElement stanza, String condition) {
        if (!"error".equals(stanza.attr("type"))) {
            session.deliver(error(stanza, condition, session.jid));
        }
    }
}
