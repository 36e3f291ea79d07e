package com.lorvevio.chat;

import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.users.model.LorvevioUser;

import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Maps users to JIDs and back. A user's JID is &lt;userId&gt;@&lt;chat domain&gt;; a dialog's room lives on
 * the muc. subdomain, and in a room each occupant's resource is its user id (room@muc.domain/1001).
 */
public enum JIDHelper {
    INSTANCE;

    private static final String MUC_SUBDOMAIN = "muc.";

    /**
     * Volatile, so a domain set at login on one thread is seen by callers on other threads.
     */
    private volatile String chatServerEndpoint;

    /**
     * The chat domain set at login; LorvevioSettings' endpoint until then.
     */
    private String getChatServerEndpoint() {
        return chatServerEndpoint != null ? chatServerEndpoint : LorvevioSettings.getInstance().getChatEndpoint();
    }

    public void setChatServerEndpoint(String domain) {
        this.chatServerEndpoint = domain;
    }

    public Jid getJid(int userId) {
        return getJidXmpp(userId);
    }

    /**
     * For user 1001 on domain d the JID is 1001@d. Only a domain that stringprep rejects can fail,
     * and that failure is rethrown unchecked so callers need not declare it.
     */
    public EntityBareJid getJidXmpp(int userId) {
        try {
            return JidCreate.entityBareFrom(userId + "@" + getChatServerEndpoint());
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public BareJid getBareJidXmpp(int userId) {
        return getJidXmpp(userId);
    }

    public Jid getJidFrom(String jid) {
        try {
            return JidCreate.from(jid);
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getJidLocalpart(LorvevioUser user) {
        return String.valueOf(user.getId());
    }

    /**
     * Null or empty lets the server choose the resource.
     */
    public Resourcepart getResourcepartFrom(String resource) {
        if (resource == null || resource.isEmpty()) {
            return null;
        }
        try {
            return Resourcepart.from(resource);
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isRoomJid(Jid jid) {
        return jid != null && jid.getDomain().toString().startsWith(MUC_SUBDOMAIN);
    }

    /**
     * The user id of a user's JID; 0 for a JID without a numeric local part (the server, a room).
     */
    public int parseUserId(Jid jid) {
        return jid == null ? 0 : number(jid.getLocalpartOrNull());
    }

    /**
     * The user id of a room occupant's JID (its resource); 0 for the room itself.
     */
    public int parseRoomOccupantId(Jid jid) {
        return jid == null ? 0 : number(jid.getResourceOrNull());
    }

    /**
     * Non-numeric parts and parts beyond int range, such as 99999999999, give 0 instead of an
     * exception, so 0 always means no user.
     */
    private static int number(CharSequence part) {
        try {
            return part == null ? 0 : Integer.parseInt(part.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
