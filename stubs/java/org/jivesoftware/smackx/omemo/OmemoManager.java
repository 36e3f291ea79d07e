// Stand-in for Smack's OMEMO module (no served smack-omemo fits Smack 4.2): encryption is not rebuilt.
// The manager answers for its connection's own device; encrypt reports that no encryption is available.
package org.jivesoftware.smackx.omemo;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.Async;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.omemo.exceptions.CorruptedOmemoKeyException;
import org.jivesoftware.smackx.omemo.exceptions.CryptoFailedException;
import org.jivesoftware.smackx.omemo.exceptions.NoOmemoSupportException;
import org.jivesoftware.smackx.omemo.exceptions.UndecidedOmemoIdentityException;
import org.jivesoftware.smackx.omemo.internal.OmemoDevice;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.omemo.trust.OmemoFingerprint;
import org.jivesoftware.smackx.omemo.trust.OmemoTrustCallback;
import org.jivesoftware.smackx.omemo.trust.TrustState;
import org.jivesoftware.smackx.pubsub.PubSubException;
import org.jxmpp.jid.BareJid;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * Unlike Smack's OmemoManager, this stub keeps no keys or sessions. Its message listeners are
 * dropped. Each encrypt throws CryptoFailedException instead of encrypting. initialize only
 * requires an authenticated connection, and requestDeviceListUpdateFor only requires a connected
 * one; neither fetches or publishes anything.
 */
public final class OmemoManager {
    private static final Map<XMPPConnection, OmemoManager> INSTANCES = new WeakHashMap<>();

    private final XMPPConnection connection;
    /**
     * The device id is drawn at random when the manager is made, so it stays the same for one
     * connection's manager but is not stored across runs.
     */
    private final int deviceId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
    private OmemoTrustCallback trustCallback;

    private OmemoManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public static synchronized OmemoManager getInstanceFor(XMPPConnection connection) {
        OmemoManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new OmemoManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    public void addOmemoMessageListener(OmemoMessageListener listener) {
    }

    public void addOmemoMucMessageListener(OmemoMucMessageListener listener) {
    }

    public void setTrustCallback(OmemoTrustCallback callback) {
        trustCallback = callback;
    }

    public boolean isTrustedOmemoIdentity(OmemoDevice device, OmemoFingerprint fingerprint) {
        return trustCallback != null && trustCallback.getTrust(device, fingerprint) == TrustState.trusted;
    }

    public BareJid getOwnJid() {
        return connection.getUser() == null ? null : connection.getUser().asBareJid();
    }

    public OmemoDevice getOwnDevice() {
        return new OmemoDevice(getOwnJid(), deviceId);
    }

    public void requestDeviceListUpdateFor(BareJid contact) throws InterruptedException, PubSubException.NotALeafNodeException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException, SmackException.NoResponseException {
        if (!connection.isConnected()) {
            throw new SmackException.NotConnectedException();
        }
    }

    public OmemoMessage.Sent encrypt(BareJid recipient, String message) throws CryptoFailedException,
            UndecidedOmemoIdentityException, InterruptedException, SmackException.NotConnectedException,
            SmackException.NoResponseException, SmackException.NotLoggedInException {
        throw new CryptoFailedException("OMEMO encryption is not available in this build");
    }

    public OmemoMessage.Sent encrypt(MultiUserChat muc, String message) throws UndecidedOmemoIdentityException,
            CryptoFailedException, XMPPException.XMPPErrorException, SmackException.NotConnectedException,
            InterruptedException, SmackException.NoResponseException, NoOmemoSupportException,
            SmackException.NotLoggedInException {
        throw new CryptoFailedException("OMEMO encryption is not available in this build");
    }

    public void initialize() throws CorruptedOmemoKeyException, InterruptedException, SmackException.NotLoggedInException,
            SmackException.NoResponseException, SmackException.NotConnectedException, XMPPException.XMPPErrorException,
            PubSubException.NotALeafNodeException {
        if (!connection.isAuthenticated()) {
            throw new SmackException.NotLoggedInException();
        }
    }

    public void initializeAsync(final InitializationFinishedCallback callback) {
        Async.go(new Runnable() {
            @Override
            public void run() {
                try {
                    initialize();
                    callback.initializationFinished(OmemoManager.this);
                } catch (Exception e) {
                    callback.initializationFailed(e);
                }
            }
        });
    }

    public interface InitializationFinishedCallback {
        void initializationFinished(OmemoManager manager);

        void initializationFailed(Exception cause);
    }
}
