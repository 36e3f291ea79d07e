/*
 * Wraps the Smack OMEMO manager for one XMPP connection: it routes decrypted incoming chat and
 * group-chat messages to registered dialog listeners, encrypts outgoing bodies, and removes this
 * account's published OMEMO device data. One instance per connection is kept in a static weak map,
 * and the constructor registers listeners on the underlying manager so that incoming traffic flows
 * through processIncomingMessage or processIncomingMucMessage into dispatchMessage. Listener
 * callbacks, the async cleanup callbacks and the init callback are all posted to
 * LorvevioChatService.HANDLER. A custom trust callback must be set with setOmemoTrustCallback
 * before either init, because init installs EphemeralTrustCallback when none is set, and a later
 * set then throws.
 */
package com.lorvevio.chat;

import android.os.Bundle;

import com.lorvevio.chat.exception.ChatException;
import com.lorvevio.chat.listeners.ChatDialogOmemoMessageListener;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.CommonUtils;
import com.lorvevio.core.helper.Lo;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.Async;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.omemo.OmemoManager;
import org.jivesoftware.smackx.omemo.OmemoMessage;
import org.jivesoftware.smackx.omemo.OmemoService;
import org.jivesoftware.smackx.omemo.exceptions.CorruptedOmemoKeyException;
import org.jivesoftware.smackx.omemo.exceptions.CryptoFailedException;
import org.jivesoftware.smackx.omemo.exceptions.NoOmemoSupportException;
import org.jivesoftware.smackx.omemo.exceptions.UndecidedOmemoIdentityException;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.omemo.trust.OmemoTrustCallback;
import org.jivesoftware.smackx.omemo.util.OmemoConstants;
import org.jivesoftware.smackx.pubsub.PubSubException;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jxmpp.jid.BareJid;

public class LorvevioOmemoManager extends Manager {

    private static final String logTag = LorvevioOmemoManager.class.getSimpleName() + ": ";
    /**
     * Keyed weakly by connection; the constructor registers each new instance here, which is how
     * getInstance finds it on later calls.
     */
    private static final Map<XMPPConnection, LorvevioOmemoManager> managers = new WeakHashMap<>();

    private final OmemoManager omemoManager;

    /**
     * Stays null until setOmemoTrustCallback or initTrustCallback assigns it; once non-null it is
     * never replaced.
     */
    private OmemoTrustCallback trustCallback;

    /**
     * A set, so adding the same listener twice keeps one entry; its copy-on-write iteration lets
     * dispatch loops run while listeners are added or removed.
     */
    private Set<ChatDialogOmemoMessageListener> dialogMessageListeners = new CopyOnWriteArraySet<>();

    /**
     * Private, so instances come only from getInstance; the listeners registered below start
     * routing incoming OMEMO messages as soon as the instance exists.
     */
    private LorvevioOmemoManager(XMPPConnection connection) {
        super(connection);

        omemoManager = OmemoManager.getInstanceFor(connection);

        omemoManager.addOmemoMessageListener(new OmemoMessageListener() {
            @Override
            public void onOmemoMessageReceived(Stanza stanza, OmemoMessage.Received received) {
                processIncomingMessage(stanza, received);
            }

            // Carbon copies of messages sent from other devices of this account are dropped here,
            // so dialog listeners never see them.
            @Override
            public void onOmemoCarbonCopyReceived(CarbonExtension.Direction direction, Message carbonCopy,
                                                  Message wrappingMessage, OmemoMessage.Received omemoMessage) {
                // carbon copies are not handled
            }
        });

        omemoManager.addOmemoMucMessageListener(new OmemoMucMessageListener() {
            @Override
            public void onOmemoMucMessageReceived(MultiUserChat multiUserChat, Stanza stanza, OmemoMessage.Received received) {
                processIncomingMucMessage(multiUserChat, stanza, received);
            }
        });

        // Registration happens at the end of construction, after both listeners are attached.
        managers.put(connection, this);
    }

    /**
     * Synchronized so two threads asking for the same connection cannot each build an instance and
     * register duplicate Smack listeners.
     */
    static synchronized LorvevioOmemoManager getInstance(XMPPConnection connection) {
        LorvevioOmemoManager result = managers.get(connection);

        if (result == null) {
            result = new LorvevioOmemoManager(connection);
        }

        return result;
    }

    /**
     * Runs at the start of both init variants, so the Smack manager always has a trust callback
     * before it initializes; with none set by the caller, EphemeralTrustCallback is used.
     */
    private void initTrustCallback() {
        if (trustCallback == null) {
            Lo.g("OMEMO trustCallback is null, so it will be Blind Trust Verification with temp local cache");
            trustCallback = new EphemeralTrustCallback();
        }
        omemoManager.setTrustCallback(trustCallback);
    }

    /**
     * Key transport messages carry no body for the user, so only ordinary messages reach the
     * dialog listeners; for key transport the trust of the sender device is only logged.
     */
    private void processIncomingMessage(final Stanza stanza, final OmemoMessage.Received received) {
        if (!received.isKeyTransportMessage()) {
            dispatchMessage(stanza, received);
        } else {
            boolean trustedDevice = omemoManager.isTrustedOmemoIdentity(received.getSenderDevice(), received.getSendersFingerprint());
            Lo.g(logTag + "processIncomingMessage KeyTransportMessage the message was sent by a trusted device= " + trustedDevice);
        }
    }

    /**
     * Group-chat counterpart of processIncomingMessage; the MultiUserChat argument is not used,
     * and key transport messages are only logged.
     */
    private void processIncomingMucMessage(final MultiUserChat multiUserChat, final Stanza stanza,
                                           final OmemoMessage.Received received) {

        if (!received.isKeyTransportMessage()) {
            dispatchMessage(stanza, received);
        } else {
            Lo.g(logTag + "processIncomingMucMessage isKeyTransportMessage");
        }
    }

    private void dispatchMessage(Stanza stanza, OmemoMessage.Received received) {
        // Assumes every stanza from the OMEMO listeners is a Message; any other stanza type would
        // throw ClassCastException here.
        final Message msg = (Message) stanza;

        // Error-type messages go to processError with a ChatException built from the stanza error,
        // and their body is not replaced.
        if (msg.getType() == Message.Type.error) {
            final LorvevioChatMessage chatMessage = new LorvevioChatMessage(msg);

            LorvevioChatService.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ChatDialogOmemoMessageListener listener : getDialogMessageListeners()) {
                        listener.processError(chatMessage.getDialogId(), new ChatException(msg.getError()), chatMessage, chatMessage.getSenderId());
                    }
                }
            });
        } else {
            final LorvevioChatMessage message = new LorvevioChatMessage(msg);
            // The stanza body is the encrypted placeholder, so the decrypted text from received
            // replaces it before listeners see the message.
            message.setBody(received.getBody());
            final String dialogId = message.getDialogId();

            LorvevioChatService.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ChatDialogOmemoMessageListener listener : getDialogMessageListeners()) {
                        listener.processMessage(dialogId, message, message.getSenderId());
                    }
                }
            });
        }
    }

    /**
     * Null listeners are ignored silently rather than stored.
     */
    public void addDialogMessageListener(ChatDialogOmemoMessageListener dialogListener) {
        if (dialogListener == null) {
            return;
        }

        dialogMessageListeners.add(dialogListener);
    }

    /**
     * Blocking; the EntityCallback overload runs it on a background thread. Each network step has
     * its own try block, so one failure is logged and the remaining deletions still run.
     */
    public void cleanUpOwnDevices() {
        OmemoManager omemoManager = getOmemoManager();

        PubSubManager pubSubManager = PubSubManager.getInstance(connection(), omemoManager.getOwnJid());

        try {
            // Refreshes the cached device list from the server first, so the loop below also
            // covers devices published from other clients; if this fails, the older cache is used.
            omemoManager.requestDeviceListUpdateFor(omemoManager.getOwnJid());
        } catch (SmackException.NotConnectedException | InterruptedException | SmackException.NoResponseException
                | PubSubException.NotALeafNodeException | XMPPException.XMPPErrorException e) {
            Lo.g("cleanUpOwnDevices requestDeviceListUpdateFor exception= " + e);
        }

        // For each cached device id, the bundle items are deleted and then the bundle node itself.
        for (Integer deviceId : OmemoService.getInstance().getOmemoStoreBackend()
                .loadCachedDeviceList(omemoManager.getOwnDevice(), omemoManager.getOwnJid()).getAllDevices()) {
            try {
                pubSubManager.getLeafNode(OmemoConstants.PEP_NODE_BUNDLE_FROM_DEVICE_ID(deviceId)).deleteAllItems();
            } catch (InterruptedException | SmackException.NoResponseException | SmackException.NotConnectedException
                    | PubSubException.NotALeafNodeException | XMPPException.XMPPErrorException | PubSubException.NotAPubSubNodeException e) {
                Lo.g("cleanUpOwnDevices getLeafNode BUNDLE exception= " + e);
            }

            try {
                pubSubManager.deleteNode(OmemoConstants.PEP_NODE_BUNDLE_FROM_DEVICE_ID(deviceId));
            } catch (SmackException.NoResponseException | InterruptedException | SmackException.NotConnectedException | XMPPException.XMPPErrorException e) {
                Lo.g("cleanUpOwnDevices deleteNode BUNDLE exception= " + e);
            }
        }

        // After all bundles, the device-list node is emptied and then deleted, removing this
        // account's OMEMO device announcement.
        try {
            pubSubManager.getLeafNode("eu.siacs.conversations.axolotl.devicelist").deleteAllItems();
        } catch (InterruptedException | SmackException.NoResponseException | SmackException.NotConnectedException
                | PubSubException.NotALeafNodeException | XMPPException.XMPPErrorException | PubSubException.NotAPubSubNodeException e) {
            Lo.g("cleanUpOwnDevices getLeafNode DEVICE_LIST exception= " + e);
        }

        try {
            pubSubManager.deleteNode("eu.siacs.conversations.axolotl.devicelist");
        } catch (SmackException.NoResponseException | InterruptedException | SmackException.NotConnectedException | XMPPException.XMPPErrorException e) {
            Lo.g("cleanUpOwnDevices deleteNode DEVICE_LIST exception= " + e);
        }
    }

    /**
     * Runs cleanUpOwnDevices via Async.go and reports on HANDLER; since that method logs the
     * listed checked exceptions itself, the error path here is reached only by exceptions it does
     * not catch.
     */
    public void cleanUpOwnDevices(final EntityCallback<Void> callback) {
        Async.go(new Runnable() {
            @Override
            public void run() {
                try {
                    cleanUpOwnDevices();

                    LorvevioChatService.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.notifyEntityCallbackOnSuccess(null, Bundle.EMPTY, callback);
                        }
                    });
                } catch (Exception e) {
                    LorvevioChatService.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.notifyEntityCallbackOnError(new ResponseException(e.toString()), callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Like cleanUpOwnDevices but limited to the current device id: its bundle items and bundle
     * node are deleted, then an item keyed by that bundle node name is removed from the
     * device-list node, and finally the device-list node is deleted; each failure is logged and
     * skipped.
     */
    public void deleteOwnDevice() {
        OmemoManager omemoManager = getOmemoManager();
        PubSubManager pubSubManager = PubSubManager.getInstance(connection(), omemoManager.getOwnJid());
        final int currentDeviceId = omemoManager.getOwnDevice().getDeviceId();

        try {
            pubSubManager.getLeafNode(OmemoConstants.PEP_NODE_BUNDLE_FROM_DEVICE_ID(currentDeviceId)).deleteAllItems();
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException
                | InterruptedException | PubSubException.NotALeafNodeException | PubSubException.NotAPubSubNodeException e) {
            Lo.g("deleteOwnDevice getLeafNode BUNDLE exception= " + e);
        }

        try {
            pubSubManager.deleteNode(OmemoConstants.PEP_NODE_BUNDLE_FROM_DEVICE_ID(currentDeviceId));
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
            Lo.g("deleteOwnDevice deleteNode BUNDLE exception= " + e);
        }

        try {
            pubSubManager.getLeafNode("eu.siacs.conversations.axolotl.devicelist")
                    .deleteItem(OmemoConstants.PEP_NODE_BUNDLE_FROM_DEVICE_ID(currentDeviceId));
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException
                | InterruptedException | PubSubException.NotALeafNodeException | PubSubException.NotAPubSubNodeException e) {
            Lo.g("deleteOwnDevice getLeafNode DEVICE_LIST exception= " + e);
        }

        try {
            pubSubManager.deleteNode("eu.siacs.conversations.axolotl.devicelist");

        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
            Lo.g("deleteOwnDevice deleteNode DEVICE_LIST exception= " + e);
        }
    }

    /**
     * Background wrapper for deleteOwnDevice with the same success and error posting as the
     * cleanup overload.
     */
    public void deleteOwnDevice(final EntityCallback<Void> callback) {
        Async.go(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteOwnDevice();

                    LorvevioChatService.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.notifyEntityCallbackOnSuccess(null, Bundle.EMPTY, callback);
                        }
                    });
                } catch (Exception e) {
                    LorvevioChatService.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.notifyEntityCallbackOnError(new ResponseException(e.toString()), callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * The recipient id is turned into a bare JID through JIDHelper; encryption failures, including
     * an undecided identity, are thrown to the caller.
     */
    public OmemoMessage.Sent encrypt(LorvevioChatMessage chatMessage) throws
            InterruptedException, SmackException.NoResponseException, SmackException.NotLoggedInException,
            SmackException.NotConnectedException, CryptoFailedException, UndecidedOmemoIdentityException {

        int recipientId = chatMessage.getRecipientId();
        BareJid contactJid = JIDHelper.INSTANCE.getBareJidXmpp(recipientId);

        return omemoManager.encrypt(contactJid, chatMessage.getBody());
    }

    /**
     * Encrypts for the room occupants; NoOmemoSupportException is thrown by Smack when the room
     * cannot be used with OMEMO.
     */
    public OmemoMessage.Sent encryptMuc(LorvevioChatMessage chatMessage, MultiUserChat multiUserChat) throws
            XMPPException.XMPPErrorException, InterruptedException, SmackException.NoResponseException,
            SmackException.NotLoggedInException, SmackException.NotConnectedException, CryptoFailedException,
            UndecidedOmemoIdentityException, NoOmemoSupportException {

        return omemoManager.encrypt(multiUserChat, chatMessage.getBody());
    }

    /**
     * Read-only view, so callers can iterate but cannot change the registered listeners through
     * it.
     */
    public Collection<ChatDialogOmemoMessageListener> getDialogMessageListeners() {
        return Collections.unmodifiableCollection(dialogMessageListeners);
    }

    public OmemoManager getOmemoManager() {
        return omemoManager;
    }

    /**
     * Blocking network call; if the refresh fails the method still returns the locally cached
     * device ids, which may be stale.
     */
    public Set<Integer> getOwnDevices() {
        OmemoManager omemoManager = getOmemoManager();

        try {
            omemoManager.requestDeviceListUpdateFor(omemoManager.getOwnJid());
        } catch (InterruptedException | PubSubException.NotALeafNodeException | XMPPException.XMPPErrorException
                | SmackException.NotConnectedException | SmackException.NoResponseException e) {
            Lo.g("getOwnDevices requestDeviceListUpdateFor exception= " + e);
        }

        return OmemoService.getInstance().getOmemoStoreBackend()
                .loadCachedDeviceList(omemoManager.getOwnDevice(), omemoManager.getOwnJid()).getAllDevices();
    }

    /**
     * Blocking initialization; exceptions from Smack propagate to the caller.
     */
    public void init() throws CorruptedOmemoKeyException, InterruptedException, SmackException, XMPPException.XMPPErrorException {
        Lo.g("initialize omemoManager");
        initTrustCallback();
        omemoManager.initialize();
    }

    /**
     * Non-blocking initialization; callback may be null, in which case the outcome is not
     * reported.
     */
    public void init(final OmemoInitFinishedCallback callback) {
        Lo.g("initialize omemoManager with callback= " + callback);
        initTrustCallback();
        omemoManager.initializeAsync(new OmemoManager.InitializationFinishedCallback() {
            @Override
            public void initializationFinished(OmemoManager manager) {
                if (callback != null) {
                    LorvevioChatService.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(LorvevioOmemoManager.this);
                        }
                    });
                }
            }

            @Override
            public void initializationFailed(final Exception e) {
                if (callback != null) {
                    LorvevioChatService.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    public void removeDialogMessageListener(ChatDialogOmemoMessageListener lorvevioChatDialogMessageListener) {
        dialogMessageListeners.remove(lorvevioChatDialogMessageListener);
    }

    /**
     * Allowed only while no callback is stored, so it must be called before init; setting null
     * leaves the field unset and allows a later call.
     */
    public void setOmemoTrustCallback(OmemoTrustCallback trustCallback) {
        if (this.trustCallback != null) {
            throw new IllegalStateException("TrustCallback can only be set once.");
        }
        this.trustCallback = trustCallback;
    }

    /**
     * Both methods are invoked on LorvevioChatService.HANDLER.
     */
    public interface OmemoInitFinishedCallback {
        void onSuccess(LorvevioOmemoManager lorvevioOmemoManager);

        void onError(Exception exception);
    }
}
