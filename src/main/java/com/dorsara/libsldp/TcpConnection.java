/*
 * A non-blocking TCP or TLS client whose socket is registered with ConnectionManager's selector,
 * with this object attached to the key, and whose events arrive through processEvent. With TLS an
 * SSLEngine moves bytes between the network buffers mNetIn/mNetOut and the plain buffers
 * mAppIn/mAppOut; without it the plain buffers go to the socket directly. Subclasses start their
 * protocol in onConnected and parse plain bytes in onReceive, leaving partial messages unread for
 * the next call. send queues plain bytes, and OP_WRITE stays set while any remain. EOF, I/O errors
 * and silence all end in fail, which closes the socket and reports DISCONNECTED.
 */
package com.dorsara.libsldp;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/** A non-blocking TCP (or TLS) client driven by ConnectionManager's selector thread. */
abstract class TcpConnection extends Connection {
    private static final String TAG = "TcpConnection";
    /**
     * Sends don't count as activity; only connect steps and reads reset mLastActivityNs.
     */
    private static final long INACTIVITY_MS = 10_000;

    static class Config {
        int connectionId;
        String host;
        int port;
        boolean ssl;
        String app;
        String stream;
        String user;
        String pass;
        int steadyDelayMs;
    }

    final Config mConfig;
    private SocketChannel mChannel;
    private SelectionKey mKey;
    private SSLEngine mSsl;
    /**
     * TLS bytes from the socket, in write mode; allocated only when TLS starts.
     */
    private ByteBuffer mNetIn;
    /**
     * Encrypted bytes awaiting the socket, kept flipped (read mode) so remaining() is what is
     * still unsent.
     */
    private ByteBuffer mNetOut;
    /**
     * Plain received bytes, in write mode between reads; doubled by grow when full.
     */
    private ByteBuffer mAppIn = ByteBuffer.allocate(64 * 1024);
    /**
     * Plain bytes queued by send, in write mode; position() is how many still wait.
     */
    private ByteBuffer mAppOut = ByteBuffer.allocate(16 * 1024);
    /**
     * True once TCP is up and, with TLS, the handshake is done; gates onReceive and flushing.
     */
    private boolean mReady;
    private volatile boolean mClosed;
    private long mLastActivityNs;
    private long mBytesRecv;
    private long mBytesSent;
    private final ByteArrayOutputStream mHttpHead = new ByteArrayOutputStream();
    /**
     * The last four bytes read packed into an int, used to spot the blank line that ends a head.
     */
    private int mHttpTail;

    TcpConnection(Config config) {
        mConfig = config;
        connectionId_ = config.connectionId;
    }

    /** The connection (and TLS) is up: the protocol may start. */
    abstract void onConnected();

    /** Received bytes, in read mode; what is left unread is kept for the next call. */
    abstract void onReceive(ByteBuffer data);

    /** Everything queued has been sent. */
    void onSend() {
    }

    /** Takes bytes up to the end of an HTTP response head: the head once it is whole, else null. */
    String readHttpHead(ByteBuffer data) {
        // Consumes one byte at a time so any bytes after the head stay in data for the caller; a
        // partial head carries over to the next call.
        while (data.hasRemaining()) {
            byte b = data.get();
            mHttpHead.write(b);
            mHttpTail = mHttpTail << 8 | (b & 0xff);
            if (mHttpTail == 0x0d0a0d0a) {
                return new String(mHttpHead.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** The status code of an HTTP response head; 0 if it has none. */
    static int httpStatus(String head) {
        // Example: "HTTP/1.1 101 Switching Protocols" gives status[1] = "101"; a first line with
        // no space gives 0, and a non-numeric second token throws NumberFormatException.
        String[] status = head.split("\r\n")[0].split(" ");
        return status.length > 1 ? Integer.parseInt(status[1]) : 0;
    }

    void connect() {
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.INITIALIZED, SldpPlayer.STATUS.SUCCESS);
        mLastActivityNs = System.nanoTime();
        try {
            mChannel = SocketChannel.open();
            mChannel.configureBlocking(false);
            // Registers for OP_CONNECT with this connection as the key's attachment.
            mKey = mChannel.register(ConnectionManager.INSTANCE.getSelector(), SelectionKey.OP_CONNECT, this);
            // A non-blocking connect may finish at once; otherwise finishConnect in processEvent
            // completes it.
            if (mChannel.connect(new InetSocketAddress(mConfig.host, mConfig.port))) {
                onTcpConnected();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "connect failed: " + e);
            fail(SldpPlayer.STATUS.CONN_FAIL);
        }
    }

    void processEvent(SelectionKey key) {
        try {
            if (key.isConnectable()) {
                // false means the connect is still pending, and the key stays on OP_CONNECT.
                if (mChannel.finishConnect()) {
                    onTcpConnected();
                }
                return;
            }
            if (key.isReadable()) {
                read();
            }
            // Writing is skipped if the read just failed the connection or cancelled the key.
            if (!mClosed && key.isValid() && key.isWritable()) {
                flush();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "connection " + connectionId_ + " failed: " + e);
            fail(SldpPlayer.STATUS.CONN_FAIL);
        }
    }

    private void onTcpConnected() throws IOException {
        mLastActivityNs = System.nanoTime();
        mKey.interestOps(SelectionKey.OP_READ);
        if (mConfig.ssl) {
            try {
                mSsl = SSLContext.getDefault().createSSLEngine(mConfig.host, mConfig.port);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            mSsl.setUseClientMode(true);
            mNetIn = ByteBuffer.allocate(mSsl.getSession().getPacketBufferSize());
            mNetOut = ByteBuffer.allocate(mSsl.getSession().getPacketBufferSize());
            // Flipped while empty, so nothing reads as pending to send.
            mNetOut.flip();
            mSsl.beginHandshake();
            handshake();
        } else {
            mReady = true;
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
            onConnected();
        }
    }

    /**
     * Steps the engine, running delegated tasks inline, until its status is no longer a NEED_
     * state. It returns early when unwrap needs more network bytes, and read resumes it. Reaching
     * the default branch reports CONNECTED and calls onConnected once, since mReady ends the loop.
     */
    private void handshake() throws IOException {
        while (!mReady) {
            switch (mSsl.getHandshakeStatus()) {
                case NEED_TASK:
                    Runnable task;
                    while ((task = mSsl.getDelegatedTask()) != null) {
                        task.run();
                    }
                    break;
                case NEED_WRAP:
                    wrap();
                    break;
                case NEED_UNWRAP:
                case NEED_UNWRAP_AGAIN:
                    if (!unwrap()) {
                        return;
                    }
                    break;
                default:
                    mReady = true;
                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
                    onConnected();
                    break;
            }
        }
    }

    /**
     * Reads into mNetIn with TLS or straight into mAppIn without; a full target is doubled first,
     * so a read never fails for lack of room.
     */
    private void read() throws IOException {
        ByteBuffer target = mSsl != null ? mNetIn : mAppIn;
        if (!target.hasRemaining()) {
            target = grow(target);
            if (mSsl != null) {
                mNetIn = target;
            } else {
                mAppIn = target;
            }
        }
        int n = mChannel.read(target);
        if (n < 0) {
            onDisconnected();
            return;
        }
        mLastActivityNs = System.nanoTime();
        mBytesRecv += n;
        if (mSsl != null) {
            // Handshake bytes are consumed first; application data flows only after it completes.
            if (!mReady) {
                handshake();
                if (!mReady) {
                    return;
                }
            }
            // Stops when a record is incomplete, the engine closed or nothing moved.
            while (unwrap()) {
                // drain every complete TLS record
            }
        }
        // mAppIn is flipped for onReceive, then compacted back so unread bytes of a partial
        // message stay at the front; after a close it is left as is.
        mAppIn.flip();
        if (mReady && mAppIn.hasRemaining()) {
            onReceive(mAppIn);
        }
        if (!mClosed) {
            mAppIn.compact();
        }
    }

    /** Decrypts one record from mNetIn into mAppIn; false when more network bytes are needed. */
    private boolean unwrap() throws SSLException {
        // mNetIn is in read mode only around the engine call.
        mNetIn.flip();
        SSLEngineResult result = mSsl.unwrap(mNetIn, mAppIn);
        mNetIn.compact();
        switch (result.getStatus()) {
            case BUFFER_OVERFLOW:
                // The caller loops and the same record is unwrapped again into the larger buffer.
                mAppIn = grow(mAppIn);
                return true;
            case BUFFER_UNDERFLOW:
                // A full mNetIn means a record larger than the buffer, so it doubles to let the
                // next socket read fit.
                if (mNetIn.position() == mNetIn.capacity()) {
                    mNetIn = grow(mNetIn);
                }
                return false;
            case CLOSED:
                return false;
            default:
                // OK or another status: continue only while the engine moved bytes, avoiding a
                // spin on a no-op.
                return result.bytesProduced() > 0 || result.bytesConsumed() > 0;
        }
    }

    /**
     * Encrypts queued plain bytes or handshake data into mNetOut, then writes what the socket
     * takes; mNetOut is compacted for the engine and flipped back afterwards.
     */
    private void wrap() throws IOException {
        mNetOut.compact();
        mAppOut.flip();
        SSLEngineResult result = mSsl.wrap(mAppOut, mNetOut);
        mAppOut.compact();
        mNetOut.flip();
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            // On overflow nothing was produced; pending bytes are kept in the doubled buffer and a
            // later wrap retries.
            ByteBuffer bigger = ByteBuffer.allocate(mNetOut.capacity() * 2);
            bigger.put(mNetOut).flip();
            mNetOut = bigger;
        }
        writeChannel(mNetOut);
    }

    /**
     * Takes a buffer in write mode and returns one in write mode holding the same bytes; a full 64
     * KiB mAppIn becomes 128 KiB with position 65536.
     */
    private static ByteBuffer grow(ByteBuffer buffer) {
        ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() * 2);
        buffer.flip();
        bigger.put(buffer);
        return bigger;
    }

    /** Queues bytes to send. */
    synchronized void send(byte[] data) {
        if (mClosed) {
            return;
        }
        // Example: 16 KiB with 10 KiB queued and 20 KiB to add leaves 6 KiB free; one doubling to
        // 32 KiB leaves 22 KiB, which fits.
        while (mAppOut.remaining() < data.length) {
            mAppOut = grow(mAppOut);
        }
        mAppOut.put(data);
        try {
            // Tries at once; whatever the socket refuses stays queued for OP_WRITE.
            flush();
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
            fail(SldpPlayer.STATUS.CONN_FAIL);
        }
    }

    /**
     * Without TLS, writes mAppOut directly. With TLS, pending mNetOut goes first, and more is
     * wrapped only after it has all been written, so records leave in order. OP_WRITE is requested
     * only while bytes remain.
     */
    private synchronized void flush() throws IOException {
        // send may run before the connect finishes; its data just waits in mAppOut.
        if (mChannel == null || !mChannel.isConnected()) {
            return;
        }
        if (mSsl != null) {
            if (!mReady) {
                return;
            }
            writeChannel(mNetOut);
            while (mAppOut.position() > 0 && !mNetOut.hasRemaining()) {
                wrap();
            }
        } else {
            mAppOut.flip();
            writeChannel(mAppOut);
            mAppOut.compact();
        }
        if (mKey.isValid()) {
            mKey.interestOps(getSendBufferRemaining() > 0
                    ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
        }
    }

    private void writeChannel(ByteBuffer out) throws IOException {
        mBytesSent += mChannel.write(out);
    }

    synchronized int getSendBufferRemaining() {
        // Plain bytes still queued plus encrypted bytes not yet written.
        return mAppOut.position() + (mNetOut != null ? mNetOut.remaining() : 0);
    }

    void verifyInactivity() {
        if (!mClosed && System.nanoTime() - mLastActivityNs > TimeUnit.MILLISECONDS.toNanos(INACTIVITY_MS)) {
            Log.e(TAG, "connection " + connectionId_ + " inactive");
            fail(SldpPlayer.STATUS.CONN_FAIL);
        }
    }

    /** The peer closed the connection. */
    void onDisconnected() {
        fail(SldpPlayer.STATUS.CONN_FAIL);
    }

    void fail(SldpPlayer.STATUS status) {
        fail(status, new JSONObject());
    }

    /** Closes the connection and reports DISCONNECTED with the status and its info, once. */
    void fail(SldpPlayer.STATUS status, JSONObject info) {
        // close sets mClosed, so a repeat failure, or one after release, reports nothing.
        if (!mClosed) {
            close();
            ConnectionManager.INSTANCE.notifyOnStateChange(connectionId_,
                    SldpPlayer.CONNECTION_STATE.DISCONNECTED, status, info);
        }
    }

    private void close() {
        mClosed = true;
        if (mKey != null) {
            mKey.cancel();
        }
        if (mChannel != null) {
            try {
                mChannel.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    @Override
    void release() {
        // Unlike fail, sends no DISCONNECTED report.
        close();
    }

    @Override
    long getBytesRecv() {
        // Counts raw socket bytes, including TLS overhead.
        return mBytesRecv;
    }

    @Override
    long getBytesSent() {
        return mBytesSent;
    }
}
