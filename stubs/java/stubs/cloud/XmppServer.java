/*
 * Stands in for the SDK cloud's XMPP chat server, chat.lorvevio.example (here 127.0.0.2:5222),
 * which cannot be had. A small working server: STARTTLS with the stand-ins' certificate, the SDK's
 * X-LORVEVIO SASL mechanism checked against the users' passwords and the REST side's session
 * tokens (XmppSession), resource binding, stream management without resumption, presence among a
 * user's own sessions, the routing of one-to-one messages and of the messages of group dialogs'
 * rooms (muc.<domain>) to the dialogs' occupants, and the IQs Smack sends the server for the SDK:
 * ping, and the roster, which stays empty (nothing in the SDK or the app adds contacts).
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

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private static String resourceOf(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    private static String domainOf(String jid) {
        String bare = bare(jid);
        return bare.substring(bare.indexOf('@') + 1);
    }

    /** The user of a JID of the chat domain whose local part is a known user's id, else 0. */
    private static int userOf(String jid) {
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

    private static String jidOf(int userId) {
        return userId + "@" + DOMAIN;
    }

    private static List<XmppSession> sessionsOf(int userId) {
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
     * To the full JID of a session: that session; otherwise every session of the user. Messages to
     * users without sessions are dropped.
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
            bounce(session, message, "item-not-found");
            return;
        }
        XmppSession addressed = resourceOf(to) == null ? null : SESSIONS.get(to);
        for (XmppSession target : sessionsOf(recipient)) {
            if (addressed == null || target == addressed) {
                target.deliver(message);
            }
        }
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
            toRoom(dialog, session.userId, message);
        }
    }

    /** Sends a message to every session of the dialog's occupants, from room/senderId. */
    static void toRoom(JsonObject dialog, int senderId, XmppElement message) {
        String room = dialog.get("xmpp_room_jid").getAsString();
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

    /**
     * A presence without an addressee goes to the user's other sessions that sent theirs; the first
     * available one is answered with the presences of those sessions. Addressed presences go nowhere:
     * no one subscribes to a user, and no room is entered.
     */
    private static void presence(XmppSession session, XmppElement presence) {
        String type = presence.attr("type");
        if (presence.attr("to") != null || type != null && !"unavailable".equals(type)) {
            return;
        }
        boolean initial = type == null && !session.initialPresence;
        session.presence = type == null ? presence : null;
        session.initialPresence = true;
        broadcast(session, presence);
        if (initial) {
            for (XmppSession source : sessionsOf(session.userId)) {
                if (source != session && source.presence != null) {
                    session.deliver(source.presence.copy().attr("to", session.jid));
                }
            }
        }
    }

    private static void broadcast(XmppSession session, XmppElement presence) {
        for (XmppSession target : sessionsOf(session.userId)) {
            if (target != session && target.initialPresence) {
                target.deliver(presence.copy().attr("to", target.jid));
            }
        }
    }

    /** Requests to the server or to the user's own account are answered here, others with service-unavailable. */
    private static void iq(XmppSession session, XmppElement iq) {
        String to = iq.attr("to");
        if (!"get".equals(iq.attr("type")) && !"set".equals(iq.attr("type"))) {
            return;
        }
        XmppElement query = iq.children.isEmpty() ? null : iq.children.get(0);
        if (query == null) {
            session.deliver(error(iq, "bad-request", session.jid));
        } else if (to == null || to.equals(DOMAIN) || to.equals(bare(session.jid))) {
            session.deliver(serverIq(session, iq, query));
        } else {
            session.deliver(error(iq, "service-unavailable", session.jid));
        }
    }

    private static XmppElement serverIq(XmppSession session, XmppElement iq, XmppElement query) {
        String ns = query.ns == null ? "" : query.ns;
        switch (ns) {
            case "urn:xmpp:ping":
                return result(iq, session.jid, null);
            case "jabber:iq:roster":
                return "get".equals(iq.attr("type")) ? result(iq, session.jid, new XmppElement("query", ns))
                        : error(iq, "not-allowed", session.jid);
            default:
                return error(iq, "service-unavailable", session.jid);
        }
    }

    private static XmppElement result(XmppElement iq, String to, XmppElement payload) {
        XmppElement result = new XmppElement("iq", null).attr("type", "result").attr("id", iq.attr("id"))
                .attr("from", iq.attr("to")).attr("to", to);
        return payload == null ? result : result.add(payload);
    }

    /** The stanza sent back as an error of that condition (to the sender, or to when given). */
    static XmppElement error(XmppElement stanza, String condition, String to) {
        String errorType = condition.equals("bad-request") || condition.equals("not-acceptable") ? "modify"
                : condition.equals("not-authorized") ? "auth" : "cancel";
        return stanza.copy().attr("type", "error").attr("from", stanza.attr("to")).attr("to", to == null ? stanza.attr("from") : to)
                .add(new XmppElement("error", null).attr("type", errorType).add(new XmppElement(condition, XmppSession.STANZAS_NS)));
    }

    private static void bounce(XmppSession session, XmppElement stanza, String condition) {
        if (!"error".equals(stanza.attr("type"))) {
            session.deliver(error(stanza, condition, session.jid));
        }
    }
}
