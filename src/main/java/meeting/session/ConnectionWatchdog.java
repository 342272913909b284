/*
 * Watches the shared meeting socket with a Timer that runs checkConnection every 3 seconds. While
 * the link is marked down, it pings: if the socket is connected, it marks the link up and sends
 * sys/ping; if not, it asks the reconnect target to reconnect. Once the link is marked up, more
 * than 5 seconds since lastPongTime counts as a loss. A loss reports once to the listener, calls
 * onLost and keeps requesting reconnects. After 60 seconds it also posts a leave-by-network event
 * once, when a meeting id is set.
 */
package meeting.session;

import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

import listener.BaseListener;

import logging.FileLogger;

import config.AppConfig;

import app.meeting.MeetingService;

public final class ConnectionWatchdog {

    public static ConnectionWatchdog  instance = null;
    public Timer timer = null;
    public Reconnectable reconnectTarget = null;
    /**
     * Time in milliseconds set when sendPing finds the socket connected; checkConnection measures
     * silence from it.
     */
    public long lastPongTime = 0;
    public boolean connected = false;
    public WebSocketListener listener = null;
    /**
     * These two flags make each loss report fire once; sendPing clears both when it finds the
     * socket connected.
     */
    public boolean timeoutReported = false;
    public boolean lostReported = false;

    public interface Reconnectable extends BaseListener {
    }

    public interface WebSocketListener extends BaseListener {
    }

    public static synchronized ConnectionWatchdog getInstance() {
        if (ConnectionWatchdog.instance == null) {
            ConnectionWatchdog.instance = new ConnectionWatchdog();
        }
        return ConnectionWatchdog.instance;
    }

    public ConnectionWatchdog() {
        this.timer = new Timer();
        this.lastPongTime = 0;
        this.connected = false;
        this.timeoutReported = false;
        this.lostReported = false;
        TimerTask statusCheckTask = new TimerTask() {

            @Override

            public void run() {
                checkConnection();
            }
        };
        // The first check runs 1 second after construction and then every 3 seconds on the Timer's
        // own thread.
        this.timer.schedule(statusCheckTask, 1000, 3000);
    }

    /**
     * Runs one check right away on the caller's thread, then replaces the Timer, because a
     * cancelled Timer cannot take new tasks. The new Timer schedules checks starting now, every 3
     * seconds.
     */
    public final void restartTimer() {
        this.checkConnection();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.timer = new Timer();
        TimerTask statusCheckTask = new TimerTask() {

            @Override

            public void run() {
                checkConnection();
            }
        };
        this.timer.schedule(statusCheckTask, 0, 3000);
    }

    public final void setReconnectTarget(Reconnectable target) {
        this.reconnectTarget = target;
    }

    // Sends sys/ping when the socket is up, otherwise asks the socket to reconnect.
    public final void sendPing() {
        if (MeetingClient.getInstance().socket != null && MeetingClient.getInstance().socket.connected) {
            lastPongTime = System.currentTimeMillis();
            this.connected = true;
            this.timeoutReported = false;
            this.lostReported = false;

            MeetingClient meetingClient = MeetingClient.getInstance();
            JsonObject message = new JsonObject();
            message.addProperty("Channel", "sys/ping");
            message.addProperty("From", "client");
            message.addProperty("To", "");
            message.addProperty("At", System.currentTimeMillis());
            message.addProperty("Data", new JsonObject().toString());
            meetingClient.socket.send(message);
        } else {
            if (this.reconnectTarget != null) {
                // The target is cast to SocketClient; checking connecting stops a second reconnect
                // from starting while one is in progress.
                SocketClient client = (SocketClient) this.reconnectTarget;
                if (! client.connecting) {
                    client.reconnect();
                }
            }
        }
    }

    public final void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Example: with lastPongTime 70 seconds ago and both flags clear, one call posts
     * EVENT_LEAVE_BY_NETWORK when a meeting id is set. It then posts EVENT_ON_LOST_CONNECT, calls
     * onLost and starts a reconnect. Later calls only retry the reconnect.
     */
    public final synchronized void checkConnection() {
        if (! this.connected) {
            this.sendPing();
        } else if (System.currentTimeMillis() - this.lastPongTime > 5000) {
            if (System.currentTimeMillis() - this.lastPongTime > 60000) {
                if (! this.timeoutReported) {
                    this.timeoutReported = true;

                    if (this.listener != null) {
                        MeetingService service = (MeetingService) this.listener;
                        FileLogger.getInstance().logEvent("IInMeetingService", "onWebSocketLosTimeout60", "");
                        if (AppConfig.getInstance().meetingId != null && AppConfig.getInstance().meetingId.length() > 0) {
                            service.dispatchEvent("EVENT_LEAVE_BY_NETWORK", "", "10004", "");
                        }
                    }
                }
            }
            if (! this.lostReported) {
                this.lostReported = true;

                if (this.listener != null) {
                    MeetingService service = (MeetingService) this.listener;
                    FileLogger.getInstance().logEvent("IInMeetingService", "onWebSocketLost", "");
                    service.dispatchEvent("EVENT_ON_LOST_CONNECT");
                }
                if (this.reconnectTarget != null) {
                    SocketClient client = (SocketClient) this.reconnectTarget;
                    client.onLost();
                }
            }
            if (this.reconnectTarget != null) {
                SocketClient client = (SocketClient) this.reconnectTarget;

                if (! client.connecting) {
                    client.reconnect();
                }
            }
        }
    }
}
