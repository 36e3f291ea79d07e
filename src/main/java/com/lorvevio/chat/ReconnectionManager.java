/*
 * Reconnects the chat service after the connection drops on an error or when network connectivity
 * returns, using a single background thread that retries until it succeeds or is told to stop.
 * connectionClosed sets done so a normal close stops retries, while connectionClosedOnError clears
 * it. A stream conflict never triggers a retry; other errors, or connectivity coming back, cancel
 * any running task and submit a new ReconnectTask. Each task counts down its delay a second at a
 * time, telling listeners the remaining seconds, then connects and logs in, waiting longer between
 * later attempts. isReconnectionAllowed is rechecked before each step, so closing, connecting
 * elsewhere or disabling reconnection in the service ends the loop.
 */
package com.lorvevio.chat;

import com.lorvevio.core.helper.Lo;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

public class ReconnectionManager extends AbstractConnectionListener implements
        NetworkConnectionChecker.ConnectivityListener {
    /**
     * One thread, so a newly submitted task queues behind the previous one; callers run stop()
     * first so the previous task is interrupted.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Future<?> submittedTask;
    /**
     * While true, isReconnectionAllowed returns false and every running or new task exits at its
     * next check.
     */
    private boolean done = false;

    ReconnectionManager() {

    }

    private boolean isReconnectionAllowed() {
        LorvevioChatService chat = LorvevioChatService.getInstance();
        return !done && !chat.isConnected() && chat.isReconnectionAllowed();
    }

    @Override
    public void connectionClosed() {
        done = true;
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        done = false;

        // Make sure the error is recoverable, otherwise we should not try to reconnect
        if (e instanceof XMPPException.StreamErrorException) {
            XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException)e;
            StreamError error = xmppEx.getStreamError();
            // Only the conflict condition stops here; any other stream error, and any other
            // exception type, falls through to the reconnect check.
            if (StreamError.Condition.conflict == error.getCondition()) {
                return;
            }
        }

        if (isReconnectionAllowed()) {
            stop();
            reconnect();
        }
    }

    @Override
    public void connectivityChanged(boolean connectionExists) {
        Lo.g("connectivityChanged to " + connectionExists);

        // Losing connectivity never starts a task; only its return does.
        if (isReconnectionAllowed() && connectionExists) {
            stop();
            reconnect();
        }
    }

    public void destroy() {
        Lo.g("ReconnectionManager destroy");

        executorService.shutdown();
    }

    protected void notifyAttemptToReconnectIn(int seconds) {
        if (!isReconnectionAllowed()) {
            return;
        }

        for (ConnectionListener listener : LorvevioChatService.getInstance().getConnectionListeners()) {
            listener.reconnectingIn(seconds);
        }
    }

    protected void notifyReconnectionFailed(Exception e) {
        // Unlike notifyAttemptToReconnectIn, this checks only the service's flag, so failures are
        // still reported after done is set or a connection exists.
        if (!LorvevioChatService.getInstance().isReconnectionAllowed()) {
            return;
        }

        for (ConnectionListener listener : LorvevioChatService.getInstance().getConnectionListeners()) {
            listener.reconnectionFailed(e);
        }
    }

    protected synchronized void reconnect() {
        ReconnectTask task = new ReconnectTask();
        submittedTask = executorService.submit(task);
    }

    class ReconnectTask implements Runnable {
        /**
         * nextInt(11) yields 0 to 10, so the unit is 5 to 15 and stays fixed for this task.
         */
        private int backoffUnit = new Random().nextInt(11) + 5;
        private int attempts;

        ReconnectTask() {
            attempts = 0;
        }

        /**
         * Attempts 1 to 7 wait 10 s; attempts 8 to 13 wait unit times 6, e.g. unit 7 gives 42 s
         * (range 30 to 90); attempt 14 on waits unit times 30, e.g. 210 s (range 150 to 450).
         */
        private int nextDelay() {
            attempts++;

            int delay;
            if (attempts > 13) {
                delay = backoffUnit * 6 * 5;
            } else if (attempts > 7) {
                delay = backoffUnit * 6;
            } else {
                delay = 10;
            }

            return delay;
        }

        @Override
        public void run() {
            Lo.g("Starting reconnect");

            // Each pass is one countdown followed by one connect-and-login attempt.
            while (isReconnectionAllowed() && !Thread.currentThread().isInterrupted()) {
                int remainingSeconds = nextDelay();

                while (isReconnectionAllowed() && remainingSeconds > 0 && !Thread.currentThread().isInterrupted()) {
                    try {
                        // Sleeping one second at a time lets the loop notice an interrupt or a
                        // disallowed reconnection within a second and report the countdown each
                        // second.
                        Thread.sleep(1000);
                        remainingSeconds--;
                        notifyAttemptToReconnectIn(remainingSeconds);
                    } catch (InterruptedException e1) {
                        // Restoring the interrupt flag ends the inner loop, and the check just
                        // after it returns from the task.
                        Thread.currentThread().interrupt();
                        notifyReconnectionFailed(e1);
                    }
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                try {
                    if (isReconnectionAllowed()) {
                        try {
                            LorvevioChatService.getInstance().connect();
                        }
                        catch (SmackException.AlreadyConnectedException e) {
                            // An existing connection is reported but login is still attempted.
                            notifyReconnectionFailed(e);
                        }

                        LorvevioChatService.getInstance().login();
                    }
                }
                catch (SmackException.AlreadyLoggedInException e) {
                    // Being already logged in is reported and then reaches the break, ending the
                    // task like a success.
                    notifyReconnectionFailed(e);
                }
                catch (SmackException | IOException | XMPPException e) {
                    notifyReconnectionFailed(e);
                    // Any other connect or login failure retries with the next, possibly longer,
                    // delay.
                    continue;
                }
                catch (InterruptedException e) {
                    notifyReconnectionFailed(e);
                    return;
                }
                // Reached after a successful login or once reconnection is no longer allowed,
                // ending the task.
                break;
            }
        }
    }

    synchronized void stop() {
        if (submittedTask != null) {
            // cancel(true) interrupts the running task; its loops see the flag and it returns.
            submittedTask.cancel(true);
        }
    }
}
