/*
 * Acts as one process-wide registry that creates, tracks and releases playback connections, and
 * runs a background thread that drives socket connections through one shared NIO selector.
 * createConnection chooses an SRT connection or a TCP connection (RTMP, Icecast or SLDP) from the
 * URI scheme and gives it a new id. It records the connection and its two listeners in maps keyed
 * by that id. TCP connections are queued, and the thread connects them later. Each loop pass
 * dispatches ready keys, then runs throttled steps: connect queued connections, call senders with
 * empty buffers, deliver queued play and cancel commands, and check for inactivity.
 * releaseConnection removes the id from every map and stops the thread once no connection remains.
 */
package com.dorsara.libsldp;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.dorsara.libsldp.Connection.PlayRequest;
import com.dorsara.libsldp.SldpPlayer.CONNECTION_STATE;
import com.dorsara.libsldp.SldpPlayer.PlayerListener;
import com.dorsara.libsldp.SldpPlayer.SCHEME;
import com.dorsara.libsldp.SldpPlayer.STATUS;
import com.dorsara.libsrtsender.SrtSender;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    /**
     * The only instance, since the constructor is private.
     */
    static final ConnectionManager INSTANCE = new ConnectionManager();
    /**
     * Opened once in the constructor; if Selector.open throws, the error is printed and the field
     * stays null.
     */
    private Selector selector;

    private String userAgent = "SLDPLib/1.0.22";

    private Thread connectionThread;
    /**
     * Uptime-millisecond stamps of the last run of each throttled loop step; resetTimers sets all
     * four to the same moment.
     */
    private long lastWaitingConnectsCheckTime;
    private long lastWaitingSendersCheckTime;
    private long lastWaitingCommandsCheckTime;
    private long lastInactivityCheckTime;

    /**
     * These three maps share the same id keys: the create methods fill them together and
     * releaseConnection empties them together. They are concurrent because the connection thread
     * reads them while caller threads write them.
     */
    private final Map<Integer, Connection> connectionMap = new ConcurrentHashMap<>();
    private final Queue<TcpConnection> connectionQueue = new ConcurrentLinkedQueue<>();
    private final Map<Integer, StreamListener> clientMap = new ConcurrentHashMap<>();
    private final Map<Integer, PlayerListener> listenerMap = new ConcurrentHashMap<>();
    /**
     * Plain HashMaps of commands waiting per connection, touched only under the instance lock and
     * drained by processWaitingCommands.
     */
    private final Map<Integer, Vector<PlayRequest>> playMap = new HashMap<>();
    private final Map<Integer, Vector<Integer>> cancelMap = new HashMap<>();

    /**
     * Ids are taken by pre-increment, so the first connection gets 1000001; -1 is kept as the
     * failure result of the create methods.
     */
    private int connectionIdCounter = 1000000;

    /**
     * Created by the first SRT connection and reused by later ones.
     */
    private SrtSender mSrtSender = null;

    private ConnectionManager() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startConnectionThread() {
        // A thread that ended on an error is replaced by a new one.
        if (connectionThread != null && connectionThread.isAlive()) {
            return;
        }
        // Resetting the stamps makes each throttled step wait a full interval after start instead
        // of firing at once on stale times.
        resetTimers();
        connectionThread = new Thread() {
            @Override
            public void run() {
                Log.v(TAG, "connectionThread started");
                try {
                    // The loop ends when stopConnectionThread interrupts the thread. An
                    // IOException from select also ends the thread; the next
                    // startConnectionThread then starts a new one.
                    while (!isInterrupted()) {
                        // Blocks at most 250 ms, so the throttled steps below still run when no
                        // channel is ready.
                        selector.select(250);
                        Set<SelectionKey> selectedKeys = selector.selectedKeys();
                        for (SelectionKey key : selectedKeys) {
                            if (!key.isValid()) {
                                continue;
                            }
                            TcpConnection conn = (TcpConnection) key.attachment();
                            if (conn == null) {
                                Log.e(TAG, "connection is null");
                                break;
                            }
                            conn.processEvent(key);
                        }
                        // Selector never removes selected keys by itself; without this clear the
                        // same keys would be handled again after the next select.
                        selectedKeys.clear();
                        long currentTime = SystemClock.uptimeMillis();
                        // Each step returns at once until its own interval has passed: 500 ms for
                        // connects, 200 ms for senders, 1000 ms for commands, and more than 2000
                        // ms for inactivity.
                        processWaitingConnects(currentTime);
                        processWaitingSenders(currentTime);
                        processWaitingCommands(currentTime);
                        processTimeout(currentTime);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "connectionThread failed");
                }
            }
        };
        connectionThread.start();
    }

    private void resetTimers() {
        long currentTime = SystemClock.uptimeMillis();
        lastWaitingConnectsCheckTime = currentTime;
        lastWaitingSendersCheckTime = currentTime;
        lastWaitingCommandsCheckTime = currentTime;
        lastInactivityCheckTime = currentTime;
    }

    private void processWaitingConnects(long currentTime) throws IOException {
        if (currentTime - lastWaitingConnectsCheckTime < 500) {
            return;
        }
        lastWaitingConnectsCheckTime = currentTime;
        // Drains the whole queue in one pass, calling connect on this thread; an IOException from
        // connect ends the loop and the thread.
        while (true) {
            TcpConnection conn = connectionQueue.poll();
            if (conn == null) {
                break;
            }
            conn.connect();
        }
    }

    private void processWaitingSenders(long currentTime) {
        if (currentTime - lastWaitingSendersCheckTime < 200) {
            return;
        }
        lastWaitingSendersCheckTime = currentTime;
        Set<SelectionKey> keys = selector.keys();
        for (SelectionKey key : keys) {
            if (!key.isValid()) {
                continue;
            }
            TcpConnection conn = (TcpConnection) key.attachment();
            if (conn == null) {
                Log.e(TAG, "null connection");
                continue;
            }
            // Only connections whose send buffer reports zero bytes remaining get onSend, once per
            // 200 ms interval.
            if (conn.getSendBufferRemaining() != 0) {
                continue;
            }
            conn.onSend();
        }
    }

    /**
     * The instance lock keeps playStream and cancelStream from adding entries while the maps are
     * drained. Plays are delivered before cancels. Entries whose id is no longer in connectionMap
     * are skipped and then dropped by clear.
     */
    private synchronized void processWaitingCommands(long currentTime) {
        if (currentTime - lastWaitingCommandsCheckTime < 1000) {
            return;
        }
        lastWaitingCommandsCheckTime = currentTime;
        Connection conn;
        for (int id : playMap.keySet()) {
            if ((conn = connectionMap.get(id)) != null) {
                conn.playStreams(playMap.get(id));
            }
        }
        playMap.clear();
        for (int id : cancelMap.keySet()) {
            if ((conn = connectionMap.get(id)) != null) {
                conn.cancelStreams(cancelMap.get(id));
            }
        }
        cancelMap.clear();
    }

    private void processTimeout(long currentTime) {
        // check inactivity condition
        if (currentTime - lastInactivityCheckTime > 2000) {
            Set<SelectionKey> keys = selector.keys();
            for (SelectionKey key : keys) {
                TcpConnection conn = (TcpConnection)key.attachment();
                if (conn == null) {
                    Log.e(TAG, "null connection");
                    continue;
                }
                conn.verifyInactivity();
            }
            lastInactivityCheckTime = currentTime;
        }
    }

    /**
     * Interrupting a thread blocked in select also wakes the selector, so join returns once the
     * current pass finishes; the caller blocks until then.
     */
    private void stopConnectionThread() {
        if (connectionThread != null) {
            Log.v(TAG, "stop connectionThread");
            try {
                connectionThread.interrupt();
                connectionThread.join();
            } catch (InterruptedException e) {
                // Restore the interrupted status and carry on.
                Thread.currentThread().interrupt();
            } finally {
                // Cleared even when join was interrupted, so the next startConnectionThread builds
                // a new thread.
                connectionThread = null;
            }
            Log.v(TAG, "connectionThread stopped");
        }
    }

    Selector getSelector() {
        return selector;
    }

    /**
     * Returns the new connection id, or -1 when the URI fails to parse, has no scheme, or creation
     * fails. The SRT scheme goes to createSrtConnection; every other scheme goes to the TCP path,
     * which refuses those it does not support.
     */
    int createConnection(StreamConfig config,
                                StreamListener clientListener,
                                PlayerListener playerListener) {
        Log.v(TAG, config.toString());
        try {
            URI uri = new URI(config.uri);
            if(uri.getScheme() == null) {
                return -1;
            }
            SCHEME scheme = SldpPlayer.findScheme(config.uri);
            if(scheme != SCHEME.SRT) {
                return createTcpConnection(config, clientListener, playerListener);
            } else {
                return createSrtConnection(config, clientListener, playerListener);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return -1;
    }

    private int createTcpConnection(StreamConfig config,
                                    StreamListener clientListener,
                                    PlayerListener playerListener) {
        String uriStr = config.uri;
        try {
            URI uri = new URI(uriStr);
            String scheme = uri.getScheme();
            if(scheme == null) {
                Log.e(TAG, "failed to parse scheme, uri=" + uri);
                return -1;
            }
            String host = uri.getHost();
            if(host == null) {
                Log.e(TAG, "failed to parse host, uri=" + uri);
                return -1;
            }
            int port = uri.getPort();
            TcpConnection.Config connectionConfig = new TcpConnection.Config();
            // The id is taken before the scheme is checked, so a refused URI still uses up one id.
            connectionConfig.connectionId = ++connectionIdCounter;
            connectionConfig.host = host;
            // With no port in the URI, a default is chosen from the scheme: "rtmp" gives 1935 and
            // "sldps" gives 443.
            connectionConfig.port = port == -1 ? findDefaultPort(scheme) : port;
            connectionConfig.ssl = isSecure(scheme);
            TcpConnection connection;
            SCHEME schemeID = SldpPlayer.findScheme(uriStr);
            switch (schemeID) {
                case RTMP: {
                    String[] splitPath = uriStr.split("/");
                    if (splitPath.length < 5) {
                        Log.e(TAG, "failed to get app & stream, uri=" + uri);
                        return -1;
                    }
                    connectionConfig.app = splitPath[3];
                    for (int i = 4; i < splitPath.length - 1; i++) {
                        connectionConfig.app += "/" + splitPath[i];
                    }
                    connectionConfig.stream = splitPath[splitPath.length - 1];
                    connection = new RtmpConnection(connectionConfig);
                    break;
                }
                case ICECAST: {
                    // Credentials are taken only when the user info splits into exactly two parts,
                    // as in "u:p"; "u" or "u:p:x" leave user and pass unset.
                    String userInfo = uri.getUserInfo();
                    if (userInfo != null) {
                        String[] userInfoVec = userInfo.split(":");
                        if (userInfoVec.length == 2) {
                            connectionConfig.user = userInfoVec[0];
                            connectionConfig.pass = userInfoVec[1];
                        }
                    }
                    String path = uri.getPath();
                    // The stream name is the URI path without its leading slash.
                    connectionConfig.stream = path.substring(1);
                    connection = new IcecastConnection(connectionConfig);
                    break;
                }
                case SLDP: {
                    String[] splitPath = uriStr.split("/");
                    if (splitPath.length < 5) {
                        Log.e(TAG, "failed to get app & stream, uri=" + uri);
                        return -1;
                    }
                    connectionConfig.app = splitPath[3];
                    for (int i = 4; i < splitPath.length - 1; i++) {
                        connectionConfig.app += "/" + splitPath[i];
                    }
                    connectionConfig.stream = splitPath[splitPath.length - 1];
                    // The steady delay equals the buffering time only when config.steady is set,
                    // otherwise 0.
                    connectionConfig.steadyDelayMs = config.steady ? config.bufferingMs : 0;
                    connection = new SldpConnection(connectionConfig);
                    break;
                }
                default:
                    Log.e(TAG, "unsupported scheme=" + scheme);
                    return -1;
            }
            // The maps are keyed by the counter's current value, which is the id given to this
            // connection above.
            connectionMap.put(connectionIdCounter, connection);
            clientMap.put(connectionIdCounter, clientListener);
            listenerMap.put(connectionIdCounter, playerListener);

            // The thread is started before queueing. The connection waits in the queue until the
            // next processWaitingConnects run, and wakeup ends any select in progress.
            startConnectionThread();
            connectionQueue.add(connection);
            selector.wakeup();
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return connectionIdCounter;
    }

    private int createSrtConnection(StreamConfig config,
                                            StreamListener clientListener,
                                            PlayerListener playerListener) {
        try {
            // If startup returns -1, the sender is cleaned up and reset to null so a later SRT
            // connection tries again; the thrown exception turns into a -1 result.
            if (mSrtSender == null) {
                mSrtSender = new SrtSender();
                if (mSrtSender.srtStartup() == -1) {
                    mSrtSender.srtCleanup();
                    mSrtSender = null;
                    throw new Exception();
                }
            }
            SrtConnection srtConnection = new SrtConnection(++connectionIdCounter, config.srtConfig);
            connectionMap.put(connectionIdCounter, srtConnection);
            clientMap.put(connectionIdCounter, clientListener);
            listenerMap.put(connectionIdCounter, playerListener);

            // SRT connections are started directly; they are neither queued for connect nor cause
            // the connection thread to start.
            srtConnection.start();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return connectionIdCounter;
    }

    /**
     * Pending commands are removed first, so the loop cannot deliver them to a connection that is
     * being released.
     */
    void releaseConnection(int connectionId) {
        // playMap and cancelMap are plain HashMaps, touched only under the instance lock.
        synchronized (this) {
            playMap.remove(connectionId);
            cancelMap.remove(connectionId);
        }
        Connection connection = connectionMap.remove(connectionId);
        if (connection != null) {
            connection.release();
        }
        clientMap.remove(connectionId);
        listenerMap.remove(connectionId);
        // connectionMap holds both TCP and SRT connections, so the thread stops only after the
        // last connection of either kind is released.
        if (connectionMap.isEmpty()) {
            stopConnectionThread();
        }
    }

    /*
    Queues a play request; queued requests are handed to the connection by the connection thread.
     */
    synchronized void playStream(int connectionId, PlayRequest request) {
        // Requests for unknown ids are dropped. Several calls before the next drain collect in one
        // Vector and are handed over together, in call order.
        if (!connectionMap.containsKey(connectionId)) {
            return;
        }
        if (!playMap.containsKey(connectionId)) {
            playMap.put(connectionId, new Vector<>());
        }
        playMap.get(connectionId).add(request);
    }

    /**
     * Queues a cancel the same way playStream queues a play; in a drain pass, cancels are
     * delivered after that pass's plays.
     */
    synchronized void cancelStream(int connectionId, int streamId) {
        if (!connectionMap.containsKey(connectionId)) {
            return;
        }
        if (!cancelMap.containsKey(connectionId)) {
            cancelMap.put(connectionId, new Vector<>());
        }
        cancelMap.get(connectionId).add(streamId);
    }

    /*
    Passes play requests to the connection right away, without queueing.
     */
    synchronized void playStreams(int connectionId, Vector<PlayRequest> requests) {
        // Runs on the caller's thread under the instance lock, so it cannot overlap a drain of the
        // queued commands.
        if (!connectionMap.containsKey(connectionId)) {
            return;
        }
        Connection conn = connectionMap.get(connectionId);
        if (conn != null) {
            conn.playStreams(requests);
        }
    }

    SldpPlayer.STREAM_TYPE getStreamType(int connectionId, int streamId) {
        // Precondition: the connection id must be registered and the stream id must be known to
        // that connection.
        return connectionMap.get(connectionId).getStreamByStreamId(streamId).getType();
    }

    /**
     * Empty for unknown ids, such as -1 from a refused createStream.
     */
    List<StreamBuffer> getStreamInfo(int connectionId) {
        Connection conn = connectionMap.get(connectionId);
        // Returns a new list, so later changes in the connection's own collection do not show in
        // the result.
        return conn == null ? new ArrayList<>() : new ArrayList<>(conn.getStreamInfo());
    }

    /**
     * 0 for ids with no registered connection, as is getBytesRecv below.
     */
    long getBytesSent(int connectionId) {
        Connection conn = connectionMap.get(connectionId);
        if (conn == null) {
            return 0;
        }
        return conn.getBytesSent();
    }

    long getBytesRecv(int connectionId) {
        Connection conn = connectionMap.get(connectionId);
        if (conn == null) {
            return 0;
        }
        return conn.getBytesRecv();
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    String getUserAgent() {
        return this.userAgent;
    }

    StreamListener getStreamListener(int connectionId) {
        return clientMap.get(connectionId);
    }

    /**
     * The callback runs on the listener's handler thread, not on the connection thread. The event
     * is dropped when no listener is registered for the id, such as after release, or when the
     * listener has no handler.
     */
    void notifyOnStateChange(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject info) {
        Log.d(TAG, String.format("onConnectionStateChanged: id=%d state=%s status=%s", connectionId, state, status));
        final PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChanged(connectionId, state, status, info);
            }
        });
    }

    /**
     * Posts the raw Icecast metadata bytes to the listener's handler, dropping them under the same
     * conditions as notifyOnStateChange.
     */
    void onIcyMeta(int connectionId, byte[] request) {
        final PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIcyMeta(connectionId, request);
            }
        });
    }

    /**
     * Posts RTMP metadata in the same way as onIcyMeta.
     */
    void onRtmpMeta(int connectionId, JSONObject metadata) {
        final PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpMeta(connectionId, metadata);
            }
        });
    }

    /**
     * Scheme names are compared without regard to case; "http", "ws", "sldp" and "rtmp" are
     * treated as plain.
     */
    static private boolean isSecure(String scheme) {
        return scheme.equalsIgnoreCase("https") ||
                scheme.equalsIgnoreCase("sldps") ||
                scheme.equalsIgnoreCase("wss") ||
                scheme.equalsIgnoreCase("rtmps");
    }

    /**
     * Returns -1 for any other scheme, and createTcpConnection then stores that -1 as the port.
     */
    static private int findDefaultPort(String scheme) {
        if (scheme.equalsIgnoreCase("http")) {
            return 8000;
        }
        if (scheme.equalsIgnoreCase("https") ||
                scheme.equalsIgnoreCase("sldps") ||
                scheme.equalsIgnoreCase("wss") ||
                scheme.equalsIgnoreCase("rtmps")) {
            return 443;
        }
        if (scheme.equalsIgnoreCase("sldp") || scheme.equalsIgnoreCase("ws")) {
            return 80;
        }
        if (scheme.equalsIgnoreCase("rtmp")) {
            return 1935;
        }
        return -1;
    }

    /**
     * Null until an SRT connection has started one successfully.
     */
    SrtSender getSrtSender() { return mSrtSender; }
}
