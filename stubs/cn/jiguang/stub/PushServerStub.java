/*
 * Stands in for the push server, on loopback only, for runs and tests. It answers the UDP config
 * request on 127.0.0.1:19000 with a config naming its TCP channel (an ephemeral port), and on
 * that channel register (0), login (1), heartbeat (2),
 * tag/alias requests (10) and message acks (27); push(command, body) sends a packet to the
 * client. Packets are built and read with the SDK's own classes (OutputDataUtil, PacketCipher,
 * JResponse.Head); every packet received is kept decrypted in `received`.
 *
 * Config (UDP reply, read by ServerConfig): JSON {"time": server ms, "entries": [push address
 * "host:port", default address "host:port", report entry], "backup": ["host:port", ...],
 * "extras": string (the host cache: JSON object host name -> ["host:port", ...])}.
 *
 * Bodies after the 24-byte header (U16 length, U8 version, U8 command, U64 juid, U32 sid, U64 rid):
 *  0 register reply: U16 code; when 0: U64 juid, strings password, secret, registration id
 *  1 login reply:    U16 code; when 0: U32 sid, U16 heartbeat interval (s)
 *  2 heartbeat reply, 10 tag/alias reply (HeartbeatResponse), 27 ack reply (CommandResponse):
 *                    U16 code; rid = the request's rid
 *  3 message pushed (MessageResponse): U8 status, U64 message id, strings content, extras, app key
 *  27 ack sent by the client for a message (ResponseSender): rid = the message's rid; U64
 *                    message id, U8 status
 * (string = U16 length, then UTF-8 bytes)
 */
package cn.jiguang.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.core.protocol.packet.codec.PacketCipher;

public final class PushServerStub {
    public static final int CONFIG_PORT = 19000;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Random random = new Random();
    // credentials issued, by juid: {password, secret, registration id}; kept across instances
    private static final Map<Long, String[]> credentials = new ConcurrentHashMap<Long, String[]>();

    private final String appKey;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
    private volatile Socket client;
    private volatile long clientJuid;
    private volatile long clientSid;
    private final AtomicLong nextRid = new AtomicLong(1000);

    // decrypted packets received on the TCP channel, in order
    public final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    public final AtomicInteger configRequests = new AtomicInteger();
    public final AtomicInteger connections = new AtomicInteger();
    // codes of the next register / login replies (0 when empty)
    public final Queue<Integer> registerCodes = new ConcurrentLinkedQueue<Integer>();
    public final Queue<Integer> loginCodes = new ConcurrentLinkedQueue<Integer>();
    public volatile int tagAliasCode = 0;
    // commands left unanswered
    public final Set<Integer> silent = new CopyOnWriteArraySet<Integer>();
    public volatile int heartbeatInterval = 240;
    // config contents: null pushAddress = this stand-in's TCP channel
    public volatile String pushAddress;
    public volatile String defaultAddress;
    public volatile List<String> backups = new ArrayList<String>();
    public volatile String extras;
    public volatile String reportEntry = "127.0.0.1";
    // when set, the UDP reply instead of the config
    public volatile String configText;

    public PushServerStub(String appKey) {
        this.appKey = appKey;
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    public synchronized void start() throws IOException, InterruptedException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(0, 10, loopback);
        for (int i = 0; udp == null; i++) {
            try {
                udp = new DatagramSocket(new InetSocketAddress(loopback, CONFIG_PORT));
            } catch (IOException e) {
                if (i >= 300) {
                    tcp.close();
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        spawn(new Runnable() {
            public void run() {
                serveConfig();
            }
        });
        spawn(new Runnable() {
            public void run() {
                accept();
            }
        });
    }

    public synchronized void stop() {
        if (udp != null) {
            udp.close();
        }
        closeQuietly(tcp);
        closeQuietly(client);
        for (Thread thread : threads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // back to the defaults, counters and records cleared
    public void reset() {
        received.clear();
        configRequests.set(0);
        connections.set(0);
        registerCodes.clear();
        loginCodes.clear();
        tagAliasCode = 0;
        silent.clear();
        heartbeatInterval = 240;
        pushAddress = null;
        defaultAddress = null;
        backups = new ArrayList<String>();
        extras = null;
        configText = null;
    }

    // closes the connection of the current client
    public void closeClient() {
        closeQuietly(client);
    }

    // the first packet received with this command, waiting up to timeoutMs; null if none came
    public byte[] await(int command, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (byte[] packet : received) {
                if ((packet[3] & 0xff) == command) {
                    return packet;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    // sends a packet of command and body to the connected client; returns its rid
    public long push(int command, byte[] body) throws IOException {
        long rid = nextRid.incrementAndGet();
        send(client, packet(command, clientJuid, clientSid, rid, body), credentialKey(clientJuid));
        return rid;
    }

    // the header of a packet (plain)
    public static JResponse.Head head(byte[] packet) {
        return new JResponse.Head(ByteBuffer.wrap(packet));
    }

    // the body of a plain packet, positioned after the header
    public static ByteBuffer body(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        buffer.position(JResponse.HEAD_LENGTH);
        return buffer;
    }

    public static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xffff];
        buffer.get(bytes);
        return new String(bytes, UTF8);
    }

    public static String[] credentialsOf(long juid) {
        return credentials.get(juid);
    }

    private void spawn(Runnable task) {
        Thread thread = new Thread(task, "PushServerStub");
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    private void serveConfig() {
        byte[] buffer = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                udp.receive(request);
                configRequests.incrementAndGet();
                byte[] reply = (configText != null ? configText : config()).getBytes(UTF8);
                udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }

    private String config() throws Exception {
        JSONObject config = new JSONObject();
        config.put("time", System.currentTimeMillis());
        String push = pushAddress == null ? getAddress() : pushAddress;
        config.put("entries", new JSONArray().put(push)
                .put(defaultAddress == null ? getAddress() : defaultAddress).put(reportEntry));
        config.put("backup", new JSONArray(backups));
        if (extras != null) {
            config.put("extras", extras);
        }
        return config.toString();
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                final Socket socket = tcp.accept();
                connections.incrementAndGet();
                client = socket;
                spawn(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = in.readUnsignedShort();
                byte[] packet = new byte[length];
                packet[0] = (byte) (length >> 8);
                packet[1] = (byte) length;
                in.readFully(packet, 2, length - 2);
                JResponse.Head head = head(packet);
                byte[] key = head.command == 0 ? PacketCipher.appKeyKey(appKey) : credentialKey(head.juid);
                if (key == null) {
                    break;
                }
                byte[] plain = PacketCipher.crypt(packet, key);
                received.add(plain);
                answer(socket, head, plain);
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            closeQuietly(socket);
        }
    }

    private void answer(Socket socket, JResponse.Head head, byte[] plain) throws IOException {
        if (silent.contains(head.command)) {
            return;
        }
        OutputDataUtil body = new OutputDataUtil(64);
        switch (head.command) {
            case 0: {
                Integer code = registerCodes.poll();
                body.writeU16(code == null ? 0 : code);
                long juid = head.juid;
                if (code == null || code == 0) {
                    juid = 1 + (random.nextLong() >>> 16);
                    String[] issued = {hex(8), hex(8), "1" + hex(12)};
                    credentials.put(juid, issued);
                    body.writeU64(juid);
                    for (String value : issued) {
                        body.writeByteArrayincludeLength(value.getBytes(UTF8));
                    }
                }
                send(socket, packet(0, juid, 0, head.rid, body.toByteArray()), PacketCipher.appKeyKey(appKey));
                return;
            }
            case 1: {
                Integer code = loginCodes.poll();
                body.writeU16(code == null ? 0 : code);
                if (code == null || code == 0) {
                    clientJuid = head.juid;
                    clientSid = random.nextInt(Integer.MAX_VALUE);
                    body.writeU32(clientSid);
                    body.writeU16(heartbeatInterval);
                }
                break;
            }
            case 2:
                body.writeU16(0);
                break;
            case 10:
                body.writeU16(tagAliasCode);
                break;
            case 27:
                body.writeU16(0);
                break;
            default:
                return;
        }
        send(socket, packet(head.command, head.juid, head.sessionId, head.rid, body.toByteArray()),
                credentialKey(head.juid));
    }

    private static byte[] packet(int command, long juid, long sid, long rid, byte[] body) {
        OutputDataUtil out = new OutputDataUtil(JResponse.HEAD_LENGTH + body.length);
        out.writeU16(0);
        out.writeU8(1);
        out.writeU8(command);
        out.writeU64(juid);
        out.writeU32(sid);
        out.writeU64(rid);
        out.writeByteArray(body);
        out.writeU16At(out.current(), 0);
        return out.toByteArray();
    }

    private static void send(Socket socket, byte[] plain, byte[] key) throws IOException {
        if (socket == null || key == null) {
            throw new IOException("no client");
        }
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write(PacketCipher.crypt(plain, key));
            out.flush();
        }
    }

    private static byte[] credentialKey(long juid) {
        String[] issued = credentials.get(juid);
        return issued == null ? null : PacketCipher.credentialKey(issued[0], issued[1]);
    }

    private static String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
