/*
 * Queues the SDK parts' packets until the push connection reports a login (onConnected), then
 * sends each one on the shared executor after encryption. A packet with a positive timeout is kept
 * in pending under the rid from its header, and a timer is posted on the connection's Handler.
 * onReply cancels the timer only for a matching rid and command; otherwise the timer removes the
 * entry and calls the part's dispatchTimeOutMessage. init must run before any send or reply,
 * because both use the context and handler it sets.
 */
package cn.jiguang.connection;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.api.JAction;
import cn.jiguang.api.JResponse;
import cn.jiguang.connect.PrefsStore;
import cn.jiguang.core.common.ExecutorUtils;
import cn.jiguang.core.protocol.packet.codec.PacketCipher;
import cn.jiguang.logging.Logger;
import cn.jiguang.service.Protocol;

/**
 * Sends the packets of the SDK's parts over the push connection. A packet waits until the
 * connection is logged in. One sent with a timeout stays pending under its rid until a reply of
 * the same rid and command comes (onReply); else its part gets dispatchTimeOutMessage.
 */
public final class RequestDispatcher {
    private static final String TAG = "RequestDispatcher";
    private static final RequestDispatcher instance = new RequestDispatcher();

    private Context context;
    private Handler handler;
    private boolean connected;
    /**
     * Requests made while not logged in, kept in call order. Guarded by this object's lock.
     */
    private final List<Request> waiting = new ArrayList<Request>();
    /**
     * Concurrent map, because onReply and the timeout runnables touch it outside the lock.
     */
    private final Map<Long, Request> pending = new ConcurrentHashMap<Long, Request>();

    private static final class Request {
        final byte[] packet;
        final String sdkType;
        final int timeoutMs;
        final int command;
        final long rid;
        Runnable timeout;

        Request(byte[] packet, String sdkType, int timeoutMs) {
            this.packet = packet;
            this.sdkType = sdkType;
            this.timeoutMs = timeoutMs;
            // Byte 3 is the command in the header layout: U16 length, then U8 version, then U8
            // command.
            this.command = packet[3] & 0xff;
            long value = 0;
            // Bytes 16 to 23 hold the U64 rid, after 2+1+1+8+4 header bytes, read big-endian.
            for (int i = 16; i < 24; i++) {
                value = (value << 8) | (packet[i] & 0xff);
            }
            this.rid = value;
        }
    }

    public static RequestDispatcher getInstance() {
        return instance;
    }

    // a new connection state: not logged in yet
    public synchronized void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // Requests already waiting are kept and go out on the next onConnected.
        this.connected = false;
    }

    // hands a Bundle or Intent to the part registered under sdkType
    public void dispatch(String sdkType, Object message) {
        JAction part = PrefsStore.getPart(sdkType);
        if (part != null) {
            part.handleMessage(context, PushConnection.sessionId.get(), message);
        } else {
            Logger.warn(TAG, "no part " + sdkType);
        }
    }

    // packet: plain, with its 24-byte header
    public synchronized void sendData(byte[] packet, String sdkType, int timeoutMs) {
        // Shorter packets are dropped, because the Request constructor reads header bytes 3 and 16
        // to 23.
        if (packet == null || packet.length < JResponse.HEAD_LENGTH) {
            Logger.warn(TAG, "no packet to send");
            return;
        }
        Request request = new Request(packet, sdkType, timeoutMs);
        if (connected) {
            send(request);
        } else {
            waiting.add(request);
        }
    }

    public synchronized void onConnected() {
        connected = true;
        // Flushed in the order queued, then the list is emptied.
        for (Request request : waiting) {
            send(request);
        }
        waiting.clear();
    }

    public synchronized void onDisconnected() {
        // Later sends wait for the next login. Pending timeouts already posted still run.
        connected = false;
    }

    // a packet of command answering rid came in
    public void onReply(long rid, int command) {
        Request request = pending.get(rid);
        // remove(rid, request) succeeds only while this exact request is mapped, so a reply and a
        // timeout racing for it cannot both act. A reply with another command leaves the timer
        // running.
        if (request != null && request.command == command && pending.remove(rid, request)) {
            handler.removeCallbacks(request.timeout);
        }
    }

    private void send(final Request request) {
        // With a timeout of zero or less, nothing is tracked and no timeout is ever reported.
        if (request.timeoutMs > 0) {
            request.timeout = new Runnable() {
                @Override
                public void run() {
                    if (pending.remove(request.rid, request)) {
                        JAction part = PrefsStore.getPart(request.sdkType);
                        if (part != null) {
                            part.dispatchTimeOutMessage(context, PushConnection.sessionId.get(),
                                    request.rid, request.command);
                        }
                    }
                }
            };
            // A second request with the same rid replaces the first. The first one's timer then
            // fails its remove and reports nothing.
            pending.put(request.rid, request);
            // The timer runs on the Handler's thread, after timeoutMs milliseconds.
            handler.postDelayed(request.timeout, request.timeoutMs);
        }
        // Encryption and the socket send run on the executor, outside this object's lock.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = PacketCipher.encrypt(request.packet, 1);
                // A null cipher result counts as failure (-1). Any failure is only logged: the
                // request is not retried, and its timeout still fires.
                int result = data == null ? -1 : Protocol.SendData(PushConnection.sessionId.get(), data, 0);
                if (result != 0) {
                    Logger.warn(TAG, "send of command " + request.command + " failed: " + result);
                }
            }
        });
    }
}
