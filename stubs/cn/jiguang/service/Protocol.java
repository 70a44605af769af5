/*
 * Stands in for the push SDK's native socket library, whose methods are JNI entry points of a
 * shared object. Same names and results, done with java.net sockets.
 * A session id (InitConn) owns at most one TCP socket. Packets are framed by their leading
 * U16 total length.
 */
package cn.jiguang.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Protocol {
    // the session is unknown, stopped or not connected
    public static final int NO_SESSION = -991;
    public static final int CONNECT_FAILED = -992;
    // the socket was closed or broke
    public static final int CLOSED = -993;
    public static final int TIMEOUT = -994;
    // a packet whose length field is below 2 or that does not fit the caller's buffer
    public static final int BAD_PACKET = -995;

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();

    private static final class Session {
        volatile Socket socket;
        volatile boolean stopped;
        final Object writeLock = new Object();
    }

    public static long InitConn() {
        long sid = nextId.getAndIncrement();
        sessions.put(sid, new Session());
        return sid;
    }

    // connects the session to host:port; 0 or an error code
    public static int InitPush(long sid, String host, int port) {
        Session session = sessions.get(sid);
        if (session == null || session.stopped) {
            return NO_SESSION;
        }
        closeQuietly(session.socket);
        session.socket = null;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            closeQuietly(socket);
            return CONNECT_FAILED;
        } catch (IllegalArgumentException e) {
            closeQuietly(socket);
            return CONNECT_FAILED;
        }
        session.socket = socket;
        if (session.stopped) {
            closeQuietly(socket);
            return NO_SESSION;
        }
        return 0;
    }

    // writes data; the third argument (a flag of the native call) is not used here
    public static int SendData(long sid, byte[] data, int flag) {
        Session session = sessions.get(sid);
        Socket socket = session == null ? null : session.socket;
        if (socket == null || session.stopped) {
            return NO_SESSION;
        }
        try {
            synchronized (session.writeLock) {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            }
            return 0;
        } catch (IOException e) {
            return CLOSED;
        }
    }

    // reads one packet into buf within timeoutSec; its length, TIMEOUT or another negative code
    public static int RecvPush(long sid, byte[] buf, int timeoutSec) {
        Session session = sessions.get(sid);
        Socket socket = session == null ? null : session.socket;
        if (socket == null || session.stopped) {
            return NO_SESSION;
        }
        try {
            socket.setSoTimeout(timeoutSec * 1000);
            InputStream in = socket.getInputStream();
            int first;
            try {
                first = in.read();
            } catch (SocketTimeoutException e) {
                return TIMEOUT;
            }
            if (first < 0) {
                return CLOSED;
            }
            DataInputStream data = new DataInputStream(in);
            int length = (first << 8) | data.readUnsignedByte();
            if (length < 2) {
                return BAD_PACKET;
            }
            byte[] packet = new byte[length];
            packet[0] = (byte) first;
            packet[1] = (byte) length;
            data.readFully(packet, 2, length - 2);
            if (length > buf.length) {
                return BAD_PACKET;
            }
            System.arraycopy(packet, 0, buf, 0, length);
            return length;
        } catch (IOException e) {
            return CLOSED;
        }
    }

    // sends data and reads the reply into replyBuf; 0 on success
    public static int LogPush(long sid, byte[] replyBuf, byte[] data, int flag) {
        int result = SendData(sid, data, flag);
        if (result != 0) {
            return result;
        }
        result = RecvPush(sid, replyBuf, 30);
        return result > 0 ? 0 : result;
    }

    // ends the session; returns the id the caller keeps (0: none)
    public static int Close(long sid) {
        Session session = sessions.remove(sid);
        if (session != null) {
            session.stopped = true;
            closeQuietly(session.socket);
        }
        return 0;
    }

    // stops the session so that a blocked RecvPush returns
    public static int Stop(long sid) {
        Session session = sessions.get(sid);
        if (session != null) {
            session.stopped = true;
            closeQuietly(session.socket);
        }
        return 0;
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
