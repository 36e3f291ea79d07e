/*
 * One client connection of the chat stand-in's XMPP server (see XmppServer): the stream and its
 * restarts, STARTTLS, the X-LORVEVIO SASL exchange, resource binding and stream management; the
 * stanzas of a bound session go to XmppServer.route.
 */
package stubs.cloud;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

final class XmppSession implements Runnable {

    static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String TLS_NS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String SM_NS = "urn:xmpp:sm:3";
    private static final String MECHANISM = "X-LORVEVIO";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SSLContext tls;
    private Socket socket;
    private Writer writer;
    private boolean secured;
    private String saslUser;
    private String nonce;
    private boolean streamManagement;
    private long handled;
    private final Map<String, XmppElement> heldPresences = new LinkedHashMap<>();

    /** The user, once the SASL exchange succeeded (0 before). */
    volatile int userId;
    /** The full JID, once a resource is bound. */
    volatile String jid;
    /** Whether the client sent its initial presence (it then receives presences). */
    volatile boolean initialPresence;
    /** The last available presence, null while unavailable. */
    volatile XmppElement presence;
    volatile boolean carbons;
    /** Mobile mode: presences are held while the client says it is inactive. */
    private boolean inactive;
    volatile String activePrivacyList;

    XmppSession(Socket socket, SSLContext tls) throws IOException {
        this.socket = socket;
        this.tls = tls;
        this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    @Override
    public void run() {
        try {
            while (stream()) {
                // each restart reads a new stream header from the (now secured or authenticated) socket
            }
        } catch (Exception e) {
            // the client went away or wrote what is not XML: the session ends
        } finally {
            close();
            XmppServer.closed(this);
        }
    }

    /** One stream; true when a new one follows (after STARTTLS or SASL success). */
    private boolean stream() throws Exception {
        XMLStreamReader reader = XmppServer.XML.createXMLStreamReader(socket.getInputStream(), "UTF-8");
        while (reader.next() != XMLStreamConstants.START_ELEMENT) {
            // the XML declaration, if any
        }
        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " id='" + Long.toHexString(RANDOM.nextLong()) + "' from='" + XmppServer.DOMAIN + "' version='1.0' xml:lang='en'>"
                + "<stream:features>" + features() + "</stream:features>");
        while (true) {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT) {
                send("</stream:stream>");
                return false;
            }
            if (event == XMLStreamConstants.START_ELEMENT && handle(XmppElement.read(reader))) {
                return true;
            }
        }
    }

    private String features() {
        if (!secured) {
            return "<starttls xmlns='" + TLS_NS + "'><required/></starttls>";
        }
        if (userId == 0) {
            return "<mechanisms xmlns='" + SASL_NS + "'><mechanism>" + MECHANISM + "</mechanism></mechanisms>";
        }
        return "<bind xmlns='" + BIND_NS + "'/><sm xmlns='" + SM_NS + "'/>";
    }

    /** True when the stream restarts. */
    private boolean handle(XmppElement element) throws Exception {
        if (TLS_NS.equals(element.ns) && !secured) {
            send("<proceed xmlns='" + TLS_NS + "'/>");
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
            secure.setUseClientMode(false);
            secure.startHandshake();
            socket = secure;
            writer = new OutputStreamWriter(secure.getOutputStream(), StandardCharsets.UTF_8);
            secured = true;
            return true;
        }
        if (SASL_NS.equals(element.ns) && secured && userId == 0) {
            return sasl(element);
        }
        if (userId == 0) {
            send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
            throw new IOException("Stanza before authentication");
        }
        if (SM_NS.equals(element.ns)) {
            streamManagement(element);
        } else if (jid == null) {
            bind(element);
        } else {
            if (streamManagement) {
                handled++;
            }
            element.attr("from", jid);
            XmppServer.route(this, element);
        }
        return false;
    }

    /**
     * auth carries the user id, the challenge a nonce, the response the hex HMAC-SHA1 of the nonce
     * keyed by the user's password or by the token of one of the user's live REST sessions.
     */
    private boolean sasl(XmppElement element) throws IOException {
        String name = element.localName();
        if ("auth".equals(name) && MECHANISM.equals(element.attr("mechanism"))) {
            saslUser = decode(element.text);
            nonce = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            send("<challenge xmlns='" + SASL_NS + "'>" + Base64.getEncoder().encodeToString(nonce.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
            return false;
        }
        if ("response".equals(name) && nonce != null) {
            int user = verify(saslUser, nonce, decode(element.text));
            nonce = null;
            if (user != 0) {
                userId = user;
                send("<success xmlns='" + SASL_NS + "'/>");
                return true;
            }
            send("<failure xmlns='" + SASL_NS + "'><not-authorized/></failure>");
            return false;
        }
        nonce = null;
        send("<failure xmlns='" + SASL_NS + "'>" + ("abort".equals(name) ? "<aborted/>" : "<invalid-mechanism/>") + "</failure>");
        return false;
    }

    /** The user id when the answer proves the password or a live session token of that user, else 0. */
    private static int verify(String user, String nonce, String answer) {
        int id;
        try {
            id = Integer.parseInt(user);
        } catch (NumberFormatException e) {
            return 0;
        }
        CloudStore store = CloudStore.get();
        JsonObject account = store.table("users").get(id);
        if (account == null) {
            return 0;
        }
        if (account.has("password") && CloudServer.hmac("HmacSHA1", account.get("password").getAsString().getBytes(StandardCharsets.UTF_8), nonce).equals(answer)) {
            return id;
        }
        for (JsonObject session : store.table("sessions").select(s -> s.get("user_id").getAsInt() == id)) {
            String token = session.get("token").getAsString();
            if (CloudServer.hmac("HmacSHA1", token.getBytes(StandardCharsets.UTF_8), nonce).equals(answer) && store.session(token) != null) {
                return id;
            }
        }
        return 0;
    }

    private static String decode(String base64) {
        String text = base64.trim();
        return "=".equals(text) ? "" : new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** Binds the requested resource (or a new one); a session already on that JID is closed with conflict. */
    private void bind(XmppElement iq) throws IOException {
        XmppElement bind = iq.child("bind", BIND_NS);
        if (bind == null) {
            send(XmppServer.error(iq, "not-authorized", null).toXml());
            return;
        }
        String resource = bind.childText("resource");
        if (resource == null || resource.trim().isEmpty()) {
            resource = "r" + Long.toHexString(RANDOM.nextLong());
        }
        jid = userId + "@" + XmppServer.DOMAIN + "/" + resource.trim();
        XmppServer.bound(this);
        send(new XmppElement("iq", null).attr("type", "result").attr("id", iq.attr("id"))
                .add(new XmppElement("bind", BIND_NS).add(new XmppElement("jid", null).text(jid))).toXml());
    }

    /** enable (without resumption), r answered by a with the count of stanzas handled. */
    private void streamManagement(XmppElement element) throws IOException {
        switch (element.localName()) {
            case "enable":
                streamManagement = true;
                handled = 0;
                send("<enabled xmlns='" + SM_NS + "'/>");
                break;
            case "r":
                send("<a xmlns='" + SM_NS + "' h='" + handled + "'/>");
                break;
            case "resume":
                send("<failed xmlns='" + SM_NS + "'><item-not-found xmlns='" + STANZAS_NS + "'/></failed>");
                break;
            default:
                break;
        }
    }

    /** Sends the stanza; while the client is inactive a presence waits, the latest per sender. */
    void deliver(XmppElement stanza) {
        synchronized (heldPresences) {
            if (inactive && "presence".equals(stanza.name)) {
                heldPresences.put(stanza.attr("from"), stanza);
                return;
            }
        }
        send(stanza.toXml());
    }

    /** Mobile mode: inactive holds presences, active sends those held. */
    void setInactive(boolean inactive) {
        synchronized (heldPresences) {
            this.inactive = inactive;
            if (!inactive) {
                for (XmppElement held : heldPresences.values()) {
                    send(held.toXml());
                }
                heldPresences.clear();
            }
        }
    }

    void streamError(String condition) {
        send("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
        close();
    }

    private void send(String xml) {
        synchronized (this) {
            try {
                writer.write(xml);
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
