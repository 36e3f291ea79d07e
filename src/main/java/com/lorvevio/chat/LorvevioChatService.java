/*
 * Keeps one process-wide XMPP chat session on Android through Smack: it builds a connection from a
 * connection fabric, logs a user in, and hands out per-connection managers that are created lazily
 * once the user is authenticated. Login refreshes an expired session token if needed, runs
 * connect(), then calls Smack's login; logout disconnects, and clearUserConnection drops the
 * connection and every cached manager so the next login starts fresh. Connection events arrive on
 * Smack threads and are reposted to the main looper, then passed to each registered listener. The
 * async login and logout variants report through callbacks on that same looper. Stream-management
 * and resumption setters only take effect before a connection object exists, while the fabric,
 * builder, timeouts, reconnection manager and network checker are static and shared by the whole
 * process.
 */
package com.lorvevio.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvevio.auth.LorvevioAuth;
import com.lorvevio.auth.model.LorvevioProvider;
import com.lorvevio.auth.session.BaseService;
import com.lorvevio.auth.session.LorvevioSession;
import com.lorvevio.auth.session.LorvevioSessionManager;
import com.lorvevio.auth.session.LorvevioSessionParameters;
import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.chat.sasl.LorvevioSaslMechanism;
import com.lorvevio.chat.connections.AbstractChatConnectionFabric;
import com.lorvevio.chat.connections.ChatConnectionExtensionAble;
import com.lorvevio.chat.connections.tcp.TcpChatConnectionFabric;
import com.lorvevio.chat.connections.tcp.TcpConfigurationBuilder;
import com.lorvevio.chat.extensions.MessageEditExtension;
import com.lorvevio.chat.extensions.MessageRemoveExtension;
import com.lorvevio.chat.extensions.MessageSelfDestructExtension;
import com.lorvevio.chat.listeners.SubscriptionListener;
import com.lorvevio.chat.model.ChatMarkersExtension;
import com.lorvevio.chat.model.ChatMessageExtension;
import com.lorvevio.chat.model.MobileV2IQ;
import com.lorvevio.chat.utils.ThreadTask;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.CommonUtils;
import com.lorvevio.core.helper.Lo;
import com.lorvevio.core.server.Performer;
import com.lorvevio.users.model.LorvevioUser;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.iot.data.IoTDataManager;
import org.jivesoftware.smackx.iot.discovery.IoTDiscoveryManager;
import org.jivesoftware.smackx.iot.provisioning.IoTProvisioningManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.minidns.dnsserverlookup.android21.AndroidUsingLinkProperties;

public class LorvevioChatService extends BaseService {

    /**
     * Created on first getInstance() and kept for the life of the process; destroy() clears its
     * state but does not reset this reference.
     */
    private static LorvevioChatService instance;
    /**
     * Built once by connect() and reused by later connect() calls until clearUserConnection() sets
     * it to null; every lazy manager getter binds to this object.
     */
    private AbstractXMPPConnection connection;
    /**
     * Assigned from userForLogin inside the authenticated callback, not in login(), so getUser()
     * stays null until Smack reports authentication.
     */
    private LorvevioUser currentUser;
    private LorvevioRoster roster;
    private PrivateChatManager privateChatManager;
    private VideoChatWebRTCSignalingManager videoChatWebRTCSignalingManager;
    private GroupChatManager groupChatManager;
    private PrivacyListManager privacyListsManager;
    private PingManager pingManager;
    private LorvevioOmemoManager omemoManager;
    private MessageStatusesManager statusesManager;
    private SystemMessagesManager systemMessagesManager;
    private CarbonManager carbonManager;
    private IncomingMessagesManager messagesManager;
    /**
     * Core and maximum pool sizes are both 3, so the pool never grows beyond three threads.
     */
    private static final int THREAD_POOL_SIZE = 3;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * These three values feed only buildConnectionFabric(), which runs only when no fabric was set
     * through setConnectionFabric().
     */
    private boolean useStreamManagement = false;
    private boolean useSmResumption = false;
    private int preferredResumptionTime;

    /**
     * Copy-on-write so listeners can be added or removed while the main-thread dispatch loops
     * iterate, without ConcurrentModificationException.
     */
    private final Collection<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Static, so it survives across logins; initReconnectionManager() creates it once and
     * destroy() is the only place that releases it.
     */
    private static ReconnectionManager reconnectionManager;
    private boolean reconnectionAllowed = true;

    /**
     * Static and shared; it is created only when the fabric's configuration allows listening to
     * network state changes.
     */
    private static NetworkConnectionChecker networkConnectionChecker;

    static {
        // Runs once at class load, before any connection exists: the listed Smack managers are
        // disabled so they are not set up for each new connection, and the custom extension
        // providers are registered globally.
        SmackConfiguration.addDisabledSmackClasses(HttpFileUploadManager.class.getName(),
                IoTDataManager.class.getName(), IoTDiscoveryManager.class.getName(),
                IoTProvisioningManager.class.getName(), FileTransferManager.class.getName());

        // init extensions and providers
        ProviderManager.addExtensionProvider("extraParams", "jabber:client", new ChatMessageExtension.Provider());
        // Each registration maps an element name and namespace to a provider, so incoming stanzas
        // carrying that child element are parsed into the matching extension class; the three
        // chat-marker elements share one provider type.
        ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInformationProvider());
        ProviderManager.addExtensionProvider("markable", "urn:xmpp:chat-markers:0", new ChatMarkersExtension.Provider());
        ProviderManager.addExtensionProvider("received", "urn:xmpp:chat-markers:0", new ChatMarkersExtension.Provider());
        ProviderManager.addExtensionProvider("displayed", "urn:xmpp:chat-markers:0", new ChatMarkersExtension.Provider());
        ProviderManager.addExtensionProvider("replace", "urn:xmpp:message-correct:0", new MessageEditExtension.Provider());
        ProviderManager.addExtensionProvider("remove", "urn:xmpp:message-delete:0", new MessageRemoveExtension.Provider());
        ProviderManager.addExtensionProvider("destroy", "urn:xmpp:message-destroy-after:0", new MessageSelfDestructExtension.Provider());
    }

    /**
     * Starts from Smack's default TCP connect timeout; only the static getter and setter touch it
     * here.
     */
    private static long defaultConnectionTimeout = XMPPTCPConnectionConfiguration.DEFAULT_CONNECT_TIMEOUT;
    private static long defaultAutoSendPresenceInterval = 60;
    private static String defaultResource;

    /**
     * One-thread scheduler used for the periodic presence task and passed to every ThreadTask this
     * class creates.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Handle of the running presence task, or null when none is scheduled; stopAutoSendPresence()
     * cancels it and clears it.
     */
    private ScheduledFuture senderHandler;

    private final Runnable stanzaSender = new StanzaSender();

    /**
     * Copied from the fabric's configuration builder by initChatSettings(), so they reflect the
     * builder in use at the time the connection was created.
     */
    private boolean isAutoMarkMessagesDelivered;
    private boolean isAutoInitChat = false;
    private boolean isAutoJoinEnabled = false;
    /**
     * Guards the lazy creation of every per-connection manager and the roster, so two threads
     * cannot each create one for the same connection.
     */
    private final Object lock = new Object();
    /**
     * Bound to the main looper; callbacks and connection events are posted here so client code
     * runs on the UI thread.
     */
    final static Handler HANDLER;

    /**
     * Remembered just before Smack's login so the authenticated callback, which may also fire
     * after a resumption or reconnection, can publish it as currentUser.
     */
    private LorvevioUser userForLogin;

    static {
        HANDLER = new Handler(Looper.getMainLooper());
    }

    /**
     * Default builder used only when connect() must build a fabric itself, because
     * setConnectionFabric() was never called with a non-null value.
     */
    private static ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
    private static AbstractChatConnectionFabric connectionFabric;

    /**
     * Private so getInstance() is the only way in; LorvevioSettings must already be initialised or
     * checkInit() fails here, and the thread pool is created up front.
     */
    private LorvevioChatService() {
        LorvevioSettings.getInstance().checkInit();
        defaultResource = LorvevioSettings.getInstance().getChatDefaultResource();
        initThreads();
    }

    /**
     * Lazy singleton; the constructor requires LorvevioSettings to be initialised and reads
     * the default resource from it.
     */
    public static synchronized LorvevioChatService getInstance() {
        if (instance == null) {
            instance = new LorvevioChatService();
        }
        return instance;
    }

    @Deprecated
    private TcpChatConnectionFabric buildConnectionFabric(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.setUseStreamManagement(isStreamManagementEnabled());
        configurationBuilder.setUseStreamManagementResumption(useSmResumption);
        configurationBuilder.setPreferredResumptionTime(preferredResumptionTime);
        configurationBuilder.setReconnectionAllowed(isReconnectionAllowed());

        return new TcpChatConnectionFabric(configurationBuilder);
    }

    /**
     * Returns true or throws; it never returns false.
     */
    private boolean checkSession() throws SmackException.NotLoggedInException {
        if (!isLoggedIn()) {
            throw new SmackException.NotLoggedInException();
        } else {
            return true;
        }
    }

    /**
     * Releases both chat managers and, when the connection supports stream management, detaches
     * them as acknowledgement listeners that initStreamManagementListeners() attached.
     */
    private void clearStreamManagementListeners() {
        if (privateChatManager != null) {
            privateChatManager.release();
            if (((ChatConnectionExtensionAble) connection).isSupportStreamManagement()) {
                ((XMPPTCPConnection) connection).removeStanzaAcknowledgedListener(privateChatManager);
            }
        }

        if (groupChatManager != null) {
            groupChatManager.release();
            if (((ChatConnectionExtensionAble) connection).isSupportStreamManagement()) {
                ((XMPPTCPConnection) connection).removeStanzaAcknowledgedListener(groupChatManager);
            }
        }
    }

    /**
     * The session manager is initialised first so getToken() and isValidActiveSession() read
     * stored state. A new session is created synchronously only when the password is the stored
     * token, that session is no longer valid and auto-creation is enabled; the user's password is
     * then replaced with the new token before the chat login uses it.
     */
    private void checkValidSessionToken(LorvevioUser user) throws ResponseException {
        LorvevioSessionManager.getInstance().init(LorvevioSettings.getInstance().getContext());

        if (user.getPassword().equals(LorvevioSessionManager.getInstance().getToken())
                && !LorvevioSessionManager.getInstance().isValidActiveSession()
                && LorvevioSettings.getInstance().isAutoCreateSession()) {
            createSessionByParameters(LorvevioSessionManager.getInstance().getSessionParameters()).perform();
            user.setPassword(LorvevioSessionManager.getInstance().getToken());
        }
    }

    private void clearUserConnection() {
        Lo.g("clearUserConnection");

        stopAutoSendPresence();

        clearStreamManagementListeners();
        unsubscribeConnectionChecker();

        connection = null;
        roster = null;
        currentUser = null;
        privateChatManager = null;
        videoChatWebRTCSignalingManager = null;
        groupChatManager = null;
        privacyListsManager = null;
        pingManager = null;
        statusesManager = null;
        systemMessagesManager = null;
        carbonManager = null;
        messagesManager = null;
        omemoManager = null;
    }

    private <T extends AbstractXMPPConnection> T createChatConnection(AbstractChatConnectionFabric<T, ?> connectionFabric) {
        return connectionFabric.buildChatConnection();
    }

    /**
     * Chooses how to recreate a session from saved parameters: none gives a plain session, no
     * social provider gives a login/password/email user session, Firebase phone uses the project
     * id and access token, and any other provider uses the access token and secret.
     */
    private Performer<LorvevioSession> createSessionByParameters(LorvevioSessionParameters parameters) {
        if (parameters == null) {
            return LorvevioAuth.createSession();
        }

        if (parameters.getSocialProvider() == null) {
            LorvevioUser lorvevioUser = new LorvevioUser(parameters.getUserLogin(),
                    parameters.getUserPassword(), parameters.getUserEmail());
            return LorvevioAuth.createSession(lorvevioUser);
        } else if (parameters.getSocialProvider().equals(LorvevioProvider.FIREBASE_PHONE)) {
            return LorvevioAuth.createSessionUsingFirebase(parameters.getProjectId(), parameters.getAccessToken());
        } else {
            return LorvevioAuth.createSessionUsingSocialProvider(parameters.getSocialProvider(),
                    parameters.getAccessToken(),
                    parameters.getAccessTokenSecret());
        }
    }

    /**
     * Static cleanup used by destroy(); setting the field to null lets a later connect() create a
     * new checker.
     */
    private void destroyConnectionChecker() {
        if (networkConnectionChecker != null) {
            networkConnectionChecker.destroy();
            networkConnectionChecker = null;
        }
    }

    private void destroyReconnectionManager() {
        if (reconnectionManager != null) {
            reconnectionManager.destroy();
            reconnectionManager = null;
        }
    }

    public static long getDefaultAutoSendPresenceInterval() {
        return defaultAutoSendPresenceInterval;
    }

    public static long getDefaultConnectionTimeout() {
        return defaultConnectionTimeout;
    }

    /**
     * Delegates straight to Smack's global setting, so a change affects every Smack connection in
     * the process.
     */
    public static int getDefaultPacketReplyTimeout() {
        return SmackConfiguration.getDefaultPacketReplyTimeout();
    }

    /**
     * Both Smack calls change process-wide defaults: roster subscription requests need manual
     * handling, and stream-management resumption is off by default. The three auto flags are read
     * from the fabric's builder, so connectionFabric must be set before this runs.
     */
    private void initChatSettings() {
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(false);

        isAutoInitChat = connectionFabric.getConfigurationBuilder().isAutoInitChat();
        isAutoJoinEnabled = connectionFabric.getConfigurationBuilder().isAutojoinEnabled();
        isAutoMarkMessagesDelivered = connectionFabric.getConfigurationBuilder().isAutoMarkMessagesDelivered();
    }

    /**
     * The null check keeps a single static checker even when several connections are built over
     * time.
     */
    private void initConnectionChecker(Context context) {
        if (connectionFabric.getConfigurationBuilder().isAllowListenNetworkStateChanges()
                && networkConnectionChecker == null) {
            networkConnectionChecker = new NetworkConnectionChecker(context);
        }
    }

    /**
     * Creating the incoming messages manager right after login makes it start handling stanzas
     * before any client code asks for it; if the user is not logged in the getter creates nothing.
     */
    private void initIncomingMessagesManager() {
        getIncomingMessagesManager();
    }

    /**
     * The manager is added to connectionListeners only when it is first created, so it receives
     * each relayed event once.
     */
    private void initReconnectionManager() {
        if (reconnectionManager == null) {
            reconnectionManager = new ReconnectionManager();
            connectionListeners.add(reconnectionManager);
        }
    }

    private void initReconnectionSettings() {
        initReconnectionManager();
        initConnectionChecker(LorvevioSettings.getInstance().getContext());
    }

    /**
     * Both getters are called after login, when isLoggedIn() is true, so they create the managers
     * before they are attached as acknowledgement listeners.
     */
    private void initStreamManagementListeners() {
        if (((ChatConnectionExtensionAble) connection).isSupportStreamManagement()) {
            ((XMPPTCPConnection) connection).addStanzaAcknowledgedListener(getPrivateChatManager());
            ((XMPPTCPConnection) connection).addStanzaAcknowledgedListener(getGroupChatManager());
        }
    }

    /**
     * The queue is unbounded, so with three threads a fourth submitted task waits rather than
     * starting a new thread. allowCoreThreadTimeOut lets even core threads end after one idle
     * second, so the pool holds no threads when there is no work.
     */
    private void initThreads() {
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        threadPoolExecutor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                workQueue);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    public static boolean isDebugEnabled() {
        return SmackConfiguration.DEBUG;
    }

    /**
     * Posts the error to the main thread wrapped in a ResponseException carrying the given
     * message.
     */
    static void notifyFailResult(final EntityCallback callback, final String error) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.notifyEntityCallbackOnError(new ResponseException(error), callback);
            }
        });
    }

    /**
     * Success is always reported with a null result and Bundle.EMPTY, since these calls have
     * nothing to return.
     */
    static <T> void notifySuccessResult(final EntityCallback<T> callback) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.notifyEntityCallbackOnSuccess(null, Bundle.EMPTY, callback);
            }
        });
    }

    @Deprecated
    public static void setConfigurationBuilder(ConfigurationBuilder configurationBuilder) {
        if (configurationBuilder != null) {
            LorvevioChatService.configurationBuilder = configurationBuilder;
        }
    }

    /**
     * Null is ignored; the fabric is static, so it applies to the next connection this service
     * builds and its builder drives initChatSettings().
     */
    public static void setConnectionFabric(AbstractChatConnectionFabric connectionFabric) {
        if (connectionFabric != null) {
            LorvevioChatService.connectionFabric = connectionFabric;
        }
    }

    public static void setDebugEnabled(boolean enable) {
        SmackConfiguration.DEBUG = enable;
    }

    public static void setDefaultAutoSendPresenceInterval(long defaultAutoSendPresenceInterval) {
        LorvevioChatService.defaultAutoSendPresenceInterval = defaultAutoSendPresenceInterval;
    }

    public static void setDefaultConnectionTimeout(long defaultConnectionTimeout) {
        LorvevioChatService.defaultConnectionTimeout = defaultConnectionTimeout;
    }

    public static void setDefaultPacketReplyTimeout(int timeout) {
        SmackConfiguration.setDefaultPacketReplyTimeout(timeout);
    }

    /**
     * The hasListener check stops connect() from registering the reconnection manager again on
     * every reconnect.
     */
    private void subscribeToConnectionChecker() {
        if (networkConnectionChecker != null && !networkConnectionChecker.hasListener(reconnectionManager)) {
            networkConnectionChecker.registerListener(reconnectionManager);
        }
    }

    /**
     * Called from clearUserConnection(), so the network checker stops triggering reconnection once
     * the user's connection is cleared.
     */
    private void unsubscribeConnectionChecker() {
        if (networkConnectionChecker != null) {
            networkConnectionChecker.unregisterListener(reconnectionManager);
        }
    }

    /**
     * Thrown on the caller's thread, including in the async login, which validates before
     * scheduling any work.
     */
    private void validateUser(LorvevioUser user) {
        if (user.getId() == null || user.getPassword() == null) {
            throw new IllegalArgumentException("User's id and password can't be null");
        }
    }

    /**
     * Null is ignored. Listeners are not attached to Smack directly; they receive events through
     * LorvevioConnectionListener on the main thread.
     */
    public void addConnectionListener(ConnectionListener listener) {
        if (listener == null) {
            return;
        }
        connectionListeners.add(listener);
    }

    /**
     * Does nothing when already connected. A new connection is built only when none exists;
     * otherwise the existing object reconnects. The fabric is chosen before initChatSettings()
     * because that method reads its builder, and the internal listener is added before connect()
     * so the connected event is relayed.
     */
    synchronized void connect() throws IOException, SmackException, XMPPException, InterruptedException {
        if (!isConnected()) {
            if (connection == null) {
                Lo.g("connect to chat via new connection");

                if (connectionFabric == null) {
                    connectionFabric = buildConnectionFabric(configurationBuilder);
                }

                initChatSettings();

                connection = createChatConnection(connectionFabric);

                connection.addConnectionListener(new LorvevioConnectionListener());

                // Reconnection settings apply only to connections that say they support
                // reconnection; the flag is taken from the fabric's builder, overriding any value
                // set earlier through setReconnectionAllowed().
                if (((ChatConnectionExtensionAble) connection).isSupportReconnection()) {
                    setReconnectionAllowed(connectionFabric.getConfigurationBuilder().isReconnectionAllowed());
                    initReconnectionSettings();
                }
            }

            connection.connect();

            // Runs after connect() returns without throwing, so the network checker is linked only
            // to a connection that has been established.
            subscribeToConnectionChecker();
        }
    }

    /**
     * Releases all resources associated with the chat service.
     */
    public synchronized void destroy() {
        // Cleanup runs inside the logout callback, so it happens asynchronously after destroy()
        // returns, and runs the same way whether logout succeeds or fails.
        logout(new EntityCallback<Void>() {
            @Override
            public void onError(ResponseException e) {
                connectionListeners.clear();
                destroyConnectionChecker();
                destroyReconnectionManager();
                clearUserConnection();
            }

            @Override
            public void onSuccess(Void result, Bundle params) {
                connectionListeners.clear();
                destroyConnectionChecker();
                destroyReconnectionManager();
                clearUserConnection();
            }
        });
    }

    /**
     * The CarbonManager is fetched on first use for the current connection and cached until
     * clearUserConnection() resets it.
     */
    public void disableCarbons() throws XMPPException, SmackException, InterruptedException {
        if (carbonManager == null) {
            carbonManager = CarbonManager.getInstanceFor(connection);
        }
        carbonManager.disableCarbons();
    }

    public void enableCarbons() throws XMPPException, SmackException, InterruptedException {
        if (carbonManager == null) {
            carbonManager = CarbonManager.getInstanceFor(connection);
        }
        carbonManager.enableCarbons();
    }

    /**
     * Notify the server that user switched to active state.
     */
    public void enterActiveState() throws SmackException.NotConnectedException, InterruptedException {
        // The IQ is sent with type set as fire-and-forget; sendStanza does not wait for the
        // server's reply.
        IQ iq = new MobileV2IQ(false);
        iq.setType(IQ.Type.set);
        connection.sendStanza(iq);
    }

    /**
     * Notify the server that user switched to inactive state.
     */
    public void enterInactiveState() throws SmackException.NotConnectedException, InterruptedException {
        IQ iq = new MobileV2IQ(true);
        iq.setType(IQ.Type.set);
        connection.sendStanza(iq);
    }

    /**
     * Creates the cached CarbonManager on first use, like the enable and disable methods, then
     * reports its current state.
     */
    public boolean getCarbonsEnabled() {
        if (carbonManager == null) {
            carbonManager = CarbonManager.getInstanceFor(connection);
        }
        return carbonManager.getCarbonsEnabled();
    }

    /**
     * Read-only view, so package code can iterate listeners but must use add and remove to change
     * them.
     */
    Collection<ConnectionListener> getConnectionListeners() {
        return Collections.unmodifiableCollection(connectionListeners);
    }

    public LorvevioOmemoManager getLorvevioOmemoManager() {
        synchronized (lock) {
            // Same lazy pattern as the other manager getters: created under lock only while logged
            // in. When not logged in it returns whatever is cached, which is null after
            // clearUserConnection().
            if (isLoggedIn() && omemoManager == null) {
                omemoManager = LorvevioOmemoManager.getInstance(connection);
            }
            return omemoManager;
        }
    }

    public GroupChatManager getGroupChatManager() {
        synchronized (lock) {
            if (isLoggedIn() && groupChatManager == null) {
                groupChatManager = GroupChatManager.getInstance(connection);
            }
            return groupChatManager;
        }
    }

    public IncomingMessagesManager getIncomingMessagesManager() {
        synchronized (lock) {
            if (isLoggedIn() && messagesManager == null) {
                messagesManager = IncomingMessagesManager.getInstanceFor(connection);
            }
            return messagesManager;
        }
    }

    /**
     * Obtain user's last activity time through LastActivityManager
     *
     * @param userId User ID for get last activity
     * @return user's last activity time
     * @throws SmackException.NotConnectedException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NoResponseException
     * @throws InterruptedException
     */
    public long getLastUserActivity(Integer userId) throws XMPPException.XMPPErrorException, SmackException.NotConnectedException, SmackException.NoResponseException, InterruptedException {
        if (!isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        // The integer user id is turned into a full JID by JIDHelper before the request; the call
        // blocks until the server answers or the reply timeout passes.
        return LastActivityManager.getInstanceFor(connection).getLastActivity(JIDHelper.INSTANCE.getJidXmpp(userId)).getIdleTime();
    }

    public MessageStatusesManager getMessageStatusesManager() {
        synchronized (lock) {
            if (isLoggedIn() && statusesManager == null) {
                statusesManager = MessageStatusesManager.getInstanceFor(connection);
            }
            return statusesManager;
        }
    }

    /**
     * Obtain PingManager through PingManager#getInstanceFor(Connection). Use it to check connection with the chat server
     *
     * @return PingManager Object
     */
    public PingManager getPingManager() {
        synchronized (lock) {
            if (isLoggedIn() && pingManager == null) {
                pingManager = PingManager.getInstanceFor(connection);
            }
            return pingManager;
        }
    }

    public PrivacyListManager getPrivacyListsManager() {
        synchronized (lock) {
            if (isLoggedIn() && privacyListsManager == null) {
                privacyListsManager = PrivacyListManager.getInstanceFor(connection);
            }
            return privacyListsManager;
        }
    }

    public PrivateChatManager getPrivateChatManager() {
        synchronized (lock) {
            if (isLoggedIn() && privateChatManager == null) {
                privateChatManager = PrivateChatManager.getInstance(connection);
            }
            return privateChatManager;
        }
    }

    /**
     * Get current user's roster, created once the user is logged in.
     *
     * @return LorvevioRoster Object
     */
    public LorvevioRoster getRoster() {
        return getRoster(null, null);
    }

    /**
     * The subscription mode and listener are used only when the roster is first created for this
     * login; later calls return the cached roster and ignore both arguments.
     */
    public LorvevioRoster getRoster(LorvevioRoster.SubscriptionMode subscriptionMode,
                                        SubscriptionListener subscriptionListener) {
        synchronized (lock) {
            if (isLoggedIn() && roster == null) {
                roster = new LorvevioRoster(connection, subscriptionMode, subscriptionListener);
            }
            return roster;
        }
    }

    public SystemMessagesManager getSystemMessagesManager() {
        synchronized (lock) {
            if (isLoggedIn() && systemMessagesManager == null) {
                systemMessagesManager = SystemMessagesManager.getInstanceFor(connection);
            }
            return systemMessagesManager;
        }
    }

    /**
     * Package-level access so other chat classes can run background work on the shared
     * three-thread pool.
     */
    ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    public LorvevioUser getUser() {
        return currentUser;
    }

    public VideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        synchronized (lock) {
            if (isLoggedIn() && videoChatWebRTCSignalingManager == null) {
                videoChatWebRTCSignalingManager = VideoChatWebRTCSignalingManager.getInstanceFor(connection);
            }
            return videoChatWebRTCSignalingManager;
        }
    }

    /**
     * Unlike isLoggedIn(), this does not check whether the connection is still open.
     */
    boolean isAuthenticated() {
        return connection != null && connection.isAuthenticated();
    }

    public boolean isAutoInitChat() {
        return isAutoInitChat;
    }

    boolean isAutoMarkMessagesDelivered() {
        return isAutoMarkMessagesDelivered;
    }

    public boolean isAutojoinEnabled() {
        return isAutoJoinEnabled;
    }

    boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Null-safe; all three conditions are needed, so a connection that is open but not yet logged
     * in, or logged in but dropped, counts as logged out.
     */
    public boolean isLoggedIn() {
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    public boolean isStreamManagementEnabled() {
        return useStreamManagement;
    }

    /**
     * Login to chat server again over the existing connection
     *
     * @throws InterruptedException If the calling thread was interrupted.
     * @throws IOException
     * @throws SmackException
     * @throws XMPPException
     */
    synchronized void login() throws InterruptedException, IOException, SmackException, XMPPException {
        // Reuses the credentials of the existing connection, so connection must be non-null and
        // must have logged in before.
        connection.login();
    }

    /**
     * Login to chat server with the default resource
     *
     * @param user which will be used for authorization
     * @throws XMPPException
     * @throws IOException
     * @throws SmackException
     * @throws InterruptedException If the calling thread was interrupted.
     */
    public synchronized void login(LorvevioUser user) throws XMPPException,
            IOException, SmackException, InterruptedException, ResponseException {
        // Uses the resource read from LorvevioSettings when this singleton was constructed.
        login(user, defaultResource);
    }

    public void login(final LorvevioUser user, final EntityCallback callback) {
        login(user, defaultResource, callback);
    }

    /**
     * Login to chat server
     *
     * @param userForLogin which will be used for authorization
     * @param resource     If you are going to have the same user more than one accounts in different devices with really long connection timeout you can use some resource.
     * @throws InterruptedException If the calling thread was interrupted.
     * @throws IOException
     * @throws SmackException
     * @throws XMPPException
     */
    public synchronized void login(LorvevioUser userForLogin, String resource)
            throws XMPPException, IOException, SmackException, InterruptedException, ResponseException {
        // Order matters: the session token is refreshed before the password is used, the DNS
        // lookup is set up and the chat endpoint stored before JIDs are built, and connect() runs
        // before the login check.
        validateUser(userForLogin);

        if (isLoggedIn()) {
            throw new SmackException.AlreadyLoggedInException();
        }

        checkValidSessionToken(userForLogin);
        AndroidUsingLinkProperties.setup(LorvevioSettings.getInstance().getContext());

        String serviceName = LorvevioSettings.getInstance().getChatEndpoint();
        JIDHelper.INSTANCE.setChatServerEndpoint(serviceName);

        final String login = JIDHelper.INSTANCE.getJidLocalpart(userForLogin);
        connect();

        // Login is skipped when the connection is already authenticated, but the managers below
        // are still set up.
        if (isConnected() && !isAuthenticated()) {
            Lo.g("Connected. Login to chat, currentUser JID: " + login + ", resource: " + resource);

            // the custom SASL mechanism is used only on the plain XMPP client port
            if (Consts.SECURED_TCP_PORT == connection.getPort()) {
                SASLAuthentication.registerSASLMechanism(new LorvevioSaslMechanism());
            }

            // Set before Smack's login so the authenticated callback, which can fire during
            // login(), sees this user.
            this.userForLogin = userForLogin;
            connection.login(login, userForLogin.getPassword(), JIDHelper.INSTANCE.getResourcepartFrom(resource));
        }

        // Run after login so the lazy getters see isLoggedIn() as true; if login did not happen
        // they create nothing.
        initIncomingMessagesManager();
        initStreamManagementListeners();
    }

    public void login(final LorvevioUser user, final String resource, final EntityCallback<Void> callback) {
        validateUser(user);

        // The blocking login runs off the caller's thread; the result is posted to the main thread
        // through the notify helpers.
        new ThreadTask(null, scheduler) {
            @Override
            public void performInAsync() {
                try {
                    login(user, resource);
                    notifySuccessResult(callback);
                } catch (SmackException.AlreadyLoggedInException e) {
                    notifyFailResult(callback, "You have already logged in chat");
                } catch (SmackException.ConnectionException e) {
                    notifyFailResult(callback, "Connection failed. Please check your internet connection.");
                } catch (SASLErrorException e) {
                    notifyFailResult(callback, "Authentication failed, check user's ID and password");
                } catch (Exception e) {
                    notifyFailResult(callback, e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Logging out from chat server
     *
     * @throws SmackException.NotConnectedException
     */
    public synchronized void logout() throws SmackException.NotConnectedException {
        // Unregistered on every logout, whether or not it was registered, so a later login decides
        // again based on the port.
        SASLAuthentication.unregisterSASLMechanism(LorvevioSaslMechanism.class.getName());

        if (isConnected()) {
            stopAutoSendPresence();
            connection.disconnect();
        }

        // Runs even when the connection was already closed, so cached managers are always dropped
        // and a later login builds fresh ones.
        clearUserConnection();
    }

    public void logout(final EntityCallback<Void> callback) {
        // Unlike the async login, a null callback is checked only on the failure path; success is
        // always passed to notifySuccessResult.
        new ThreadTask(null, scheduler) {
            @Override
            public void performInAsync() {
                try {
                    logout();
                    notifySuccessResult(callback);
                } catch (SmackException.NotConnectedException e) {
                    if (callback != null) {
                        notifyFailResult(callback, "You have not connected");
                    }
                }
            }
        }.execute();
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Ignored once a connection object exists; for example, setting 120 after login has no effect
     * until logout clears the connection and a new fabric is built.
     */
    public void setPreferredResumptionTime(int seconds) {
        if (connection == null) {
            preferredResumptionTime = seconds;
        }
    }

    /**
     * connect() overwrites this with the fabric builder's value for connections that support
     * reconnection.
     */
    public void setReconnectionAllowed(boolean reconnectionAllowed) {
        this.reconnectionAllowed = reconnectionAllowed;
    }

    /**
     * Ignored while a connection exists, because the value is copied into the builder only when a
     * new fabric is built.
     */
    public void setUseStreamManagement(boolean useSm) {
        if (connection == null) {
            this.useStreamManagement = useSm;
        }
    }

    public void setUseStreamManagementResumption(boolean useSmResumption) {
        if (connection == null) {
            this.useSmResumption = useSmResumption;
        }
    }

    /**
     * Start the thread, that will send the presence packed(that means a user is online) to the server every timeInterval seconds.
     *
     * @param timeInterval time in seconds between presence packet sending
     */
    public void startAutoSendPresence(long timeInterval) {
        // The first send happens after timeInterval seconds, then every timeInterval (60 gives 60
        // s, 120 s, ...). A value of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException. A task scheduled by an earlier call is cancelled first.
        if (stanzaSender != null) {
            stopAutoSendPresence();
            senderHandler = scheduler.scheduleAtFixedRate(stanzaSender, timeInterval, timeInterval, TimeUnit.SECONDS);
        }
    }

    /**
     * Stop the thread that send the presence packets
     */
    public void stopAutoSendPresence() {
        // cancel(true) may interrupt a presence send that is running; clearing the handle lets
        // startAutoSendPresence() schedule a new task.
        if (senderHandler != null && !senderHandler.isCancelled()) {
            senderHandler.cancel(true);
            senderHandler = null;
        }
    }


    /**
     * Smack calls these methods on its own threads; each event is reposted to the main looper and
     * then delivered to every listener in connectionListeners, including the reconnection manager.
     */
    private class LorvevioConnectionListener implements ConnectionListener {

        @Override
        public void authenticated(final XMPPConnection connection, final boolean resumed) {
            // Set on the Smack callback thread before the post, so getUser() returns the user even
            // before listeners on the main thread are notified.
            currentUser = userForLogin;
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener connectionListener : connectionListeners) {
                        connectionListener.authenticated(connection, resumed);
                    }
                }
            });
        }

        @Override
        public void connected(final XMPPConnection connection) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener connectionListener : connectionListeners) {
                        connectionListener.connected(connection);
                    }
                }
            });
        }

        @Override
        public void connectionClosed() {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener connectionListener : connectionListeners) {
                        connectionListener.connectionClosed();
                    }
                }
            });
        }

        @Override
        public void connectionClosedOnError(final Exception e) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener connectionListener : connectionListeners) {
                        connectionListener.connectionClosedOnError(e);
                    }
                }
            });
        }

        @Override
        public void reconnectingIn(final int seconds) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener connectionListener : connectionListeners) {
                        connectionListener.reconnectingIn(seconds);
                    }
                }
            });
        }

        @Override
        public void reconnectionFailed(final Exception e) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener connectionListener : connectionListeners) {
                        connectionListener.reconnectionFailed(e);
                    }
                }
            });
        }

        @Override
        public void reconnectionSuccessful() {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener connectionListener : connectionListeners) {
                        connectionListener.reconnectionSuccessful();
                    }
                }
            });
        }
    }

    /**
     * Exceptions are caught and logged instead of rethrown because a periodic task that throws is
     * never run again by the scheduler, which would stop presence updates silently.
     */
    private class StanzaSender implements Runnable {

        @Override
        public void run() {
            Lo.g("StanzaSender run ");
            // The field is read at each run, so after clearUserConnection() sets it to null the
            // task does nothing until it is cancelled.
            if (connection != null) {
                try {
                    connection.sendStanza(new Presence(Presence.Type.available));
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    Lo.g("Sent presence failed: " + ((e.getMessage() != null) ? e.getMessage() : ""));
                }
            }
        }
    }

    /**
     * Public concrete type for the deprecated setConfigurationBuilder() path; it adds nothing to
     * TcpConfigurationBuilder.
     */
    public static class ConfigurationBuilder extends TcpConfigurationBuilder {
    }

    /**
     * Base for background tasks that are bound to this service's scheduler, matching how login and
     * logout build their ThreadTask.
     */
    private abstract class Task extends ThreadTask {
        public Task() {
            super(null, scheduler);
        }
    }
}
