/*
 * Stand-in for the P2P/STUN relay server that the app's com.gallazo.stun classes (StunClient,
 * StunThread, ReceiveThread, FindThread) talk to on UDP 3478 at the address of the stun.server
 * setting. Plain Java 17, no Android. Tests start it in-process on 127.0.0.1; a person starts it by
 * hand with main(). It answers from what it is told, the cameras registered with it:
 *
 *  - register(uid, cameraHost, cameraTcpPort): a camera stand-in known by the 16-character key the
 *    app sends (a 20-character P2P UID is known by its characters 2..17, as the app cuts it).
 *  - Bind (type 0001, 28 bytes): the 88-byte reply naming the sender's address (the phone's mapped one).
 *  - Lookup (2001 with 6002): the 50-byte 6102 reply, status 1 and the camera's P2P endpoint when the
 *    key is registered, status 0 otherwise.
 *  - Punch (6003) and relay request (6005): the 28-byte 6103 (direct) or 6105 with the relay port
 *    (setRelay; a relay request always gets 6105). Both name the camera's P2P endpoint.
 *  - The P2P endpoint, one UDP port per registered camera: it bridges each phone session to a TCP
 *    connection to the camera stand-in. 7008 values (auth FF03, commands) go to the camera's command
 *    socket and its replies come back as 7008 packets; the start packet (7008 with 5 zero bytes)
 *    asks the camera for its TCP streams (FF05/FF06) and their 12-byte-header units go to the phone
 *    as 7009/700A chunks echoing its txid, after a 7001 keep-alive with the camera's session count;
 *    a zero packet while streaming is the phone's bye. One session per phone address, at most
 *    MAX_SESSIONS; one thread per camera and per session. stop() closes everything.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StunServerStandIn {
    public static final int DEFAULT_PORT = 3478;
    static final int MAX_SESSIONS = 8;
    /** Data bytes per media chunk: the phone receives into 1500 bytes, less 20 header and 20 TLV bytes. */
    static final int CHUNK = 1500 - 40;
    static final int REPLY = 0x2101;

    private final String host;
    private final int portWanted;
    private volatile boolean relay = true;
    private volatile boolean running;
    private DatagramSocket stun;
    private ExecutorService threads;
    private final Map<String, Camera> cameras = new ConcurrentHashMap<>();
    private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();

    /** A server on host (e.g. "127.0.0.1"); port 0 picks a free one (the app always sends to 3478). */
    public StunServerStandIn(String host, int port) {
        this.host = host;
        this.portWanted = port;
    }

    public StunServerStandIn() {
        this("127.0.0.1", DEFAULT_PORT);
    }

    public synchronized void start() throws IOException {
        if (running) throw new IllegalStateException("already started");
        stun = new DatagramSocket(new InetSocketAddress(host, portWanted));
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stun-standin");
            t.setDaemon(true);
            return t;
        });
        running = true;
        threads.execute(this::serve);
    }

    /** Closes every socket (the cameras' TCP connections too) and ends every thread; waits up to 2 s. */
    public void stop() {
        ExecutorService pool;
        synchronized (this) {
            running = false;
            pool = threads;
            close(stun);
            for (Camera c : cameras.values()) close(c.endpoint);
            for (Session s : sessions.values()) s.close();
            cameras.clear();
        }
        if (pool == null) return;
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized int getPort() {
        return stun != null ? stun.getLocalPort() : portWanted;
    }

    /** true (the default): punches are answered with 6105 and a relay port; false: with 6103 (direct). */
    public void setRelay(boolean relay) {
        this.relay = relay;
    }

    /** The key the app sends for a P2P UID: 16 characters as is, characters 2..17 of 20. */
    public static String key(String uid) {
        return uid.length() == 20 ? uid.substring(2, 18) : uid;
    }

    /** Makes a camera stand-in's TCP port reachable over P2P under uid; call after start(). */
    public synchronized void register(String uid, String cameraHost, int cameraTcpPort) throws IOException {
        if (!running) throw new IllegalStateException("not started");
        unregister(uid);
        Camera c = new Camera(new InetSocketAddress(cameraHost, cameraTcpPort),
                new DatagramSocket(new InetSocketAddress(host, 0)));
        cameras.put(key(uid), c);
        threads.execute(c);
    }

    public synchronized void unregister(String uid) {
        Camera c = cameras.remove(key(uid));
        if (c != null) close(c.endpoint);
    }

    /** The UDP port of the camera's P2P endpoint (6102 address, 6105 relay port), or -1. */
    public int getEndpointPort(String uid) {
        Camera c = cameras.get(key(uid));
        return c == null ? -1 : c.endpoint.getLocalPort();
    }

    // ---------------------------------------------------------------- STUN

    private void serve() {
        byte[] buf = new byte[1500];
        while (running) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                stun.receive(in);
                byte[] reply = answer(Arrays.copyOf(buf, in.getLength()), (InetSocketAddress) in.getSocketAddress());
                if (reply != null) stun.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /** The reply to one request from the phone at from, or null when it gets none. */
    public byte[] answer(byte[] p, InetSocketAddress from) {
        if (p.length < 24) return null;
        int type = u16(p, 0), attr = u16(p, 20);
        if (type == 0x0001) {
            byte[] r = packet(0x0101, p, 88);
            tlv(r, 20, 0x0001, 8);
            r[25] = 1;
            putShort(r, 26, from.getPort());
            System.arraycopy(from.getAddress().getAddress(), 0, r, 28, 4);
            tlv(r, 32, 0x8022, 52);
            byte[] name = "stun stand-in".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, r, 36, name.length);
            return r;
        }
        if (type != 0x2001 || p.length < 40) return null;
        String key = new String(p, 24, 16, StandardCharsets.ISO_8859_1);
        Camera c = cameras.get(key);
        if (attr == 0x6002) {
            byte[] r = packet(REPLY, p, 50);
            tlv(r, 20, 0x6102, 26);
            System.arraycopy(p, 24, r, 24, 16);
            putShort(r, 40, 4);
            if (c != null) {
                putShort(r, 42, 1);
                putShort(r, 44, c.endpoint.getLocalPort());
                System.arraycopy(c.endpoint.getLocalAddress().getAddress(), 0, r, 46, 4);
            }
            return r;
        }
        if ((attr == 0x6003 || attr == 0x6005) && c != null) {
            boolean viaRelay = relay || attr == 0x6005;
            byte[] r = packet(REPLY, p, 28);
            tlv(r, 20, viaRelay ? 0x6105 : 0x6103, 4);
            putInt(r, 24, viaRelay ? c.endpoint.getLocalPort() : 1);
            return r;
        }
        return null;
    }

    // ---------------------------------------------------------------- P2P endpoint and relay

    /** A registered camera: its TCP address and the UDP endpoint that bridges phones to it. */
    private final class Camera implements Runnable {
        final InetSocketAddress tcp;
        final DatagramSocket endpoint;

        Camera(InetSocketAddress tcp, DatagramSocket endpoint) {
            this.tcp = tcp;
            this.endpoint = endpoint;
        }

        @Override
        public void run() {
            byte[] buf = new byte[1500];
            while (running && !endpoint.isClosed()) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    endpoint.receive(in);
                    if (in.getLength() >= 24 && u16(buf, 20) == 0x7008) {
                        int n = Math.min(u16(buf, 22), in.getLength() - 24);
                        fromPhone(in.getSocketAddress(), Arrays.copyOfRange(buf, 4, 20), Arrays.copyOfRange(buf, 24, 24 + n));
                    }
                } catch (IOException e) {
                    if (endpoint.isClosed()) return;
                }
            }
        }

        /** Auth opens a session (a new TCP connection); after a good auth a zero packet starts the stream, then ends it. */
        void fromPhone(SocketAddress phone, byte[] txid, byte[] value) throws IOException {
            Session s = sessions.get(phone);
            if (value.length >= 2 && (value[0] & 0xFF) == 0xFF && value[1] == 0x03) {
                if (s != null) s.close();
                if (sessions.size() >= MAX_SESSIONS) return;
                s = new Session(this, phone, new Socket(tcp.getAddress(), tcp.getPort()));
                sessions.put(phone, s);
                threads.execute(s);
            }
            if (s == null) return;
            s.txid = txid;
            if (value.length != 5 || !Arrays.equals(value, new byte[5])) {
                s.toCamera(value);
            } else if (s.streaming) {
                s.close();
            } else if (s.authed) {
                s.streaming = true;
                s.toCamera(new byte[] {(byte) 0xFF, 0x05, 0, 1, 1, (byte) 0xFF, 0x06, 0, 1, 1});
                byte[] k = dataPacket(s.txid, 0x7001, 5);
                k[24] = (byte) sessions.values().stream().filter(x -> x.camera == this).count();
                s.toPhone(k);
            }
        }
    }

    /** One phone's session with a camera: the TCP connection and the thread that relays what the camera sends. */
    private final class Session implements Runnable {
        final Camera camera;
        final SocketAddress phone;
        final Socket socket;
        volatile byte[] txid = new byte[16];
        volatile boolean authed, streaming;
        private int videoNo, audioNo;

        Session(Camera camera, SocketAddress phone, Socket socket) {
            this.camera = camera;
            this.phone = phone;
            this.socket = socket;
        }

        synchronized void toCamera(byte[] bytes) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }

        void toPhone(byte[] packet) throws IOException {
            camera.endpoint.send(new DatagramPacket(packet, packet.length, phone));
        }

        /** Stream units [FF 05|06 00 08, u32 ts, u32 size] + data become media chunks; replies [m c u16 n] + n become 7008 packets. */
        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (running) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    boolean unit = (head[0] & 0xFF) == 0xFF && (head[1] == 5 || head[1] == 6) && u16(head, 2) == 8;
                    byte[] rest = new byte[unit ? 8 : u16(head, 2)];
                    in.readFully(rest);
                    byte[] data = new byte[unit ? getInt(rest, 4) : 0];
                    in.readFully(data);
                    byte[] all = concat(head, rest, data);
                    if (unit) {
                        int frameNo = head[1] == 5 ? ++videoNo : ++audioNo;
                        for (byte[] d : mediaPackets(head[1] == 5 ? 0x7009 : 0x700A, txid, all, frameNo)) toPhone(d);
                        continue;
                    }
                    if ((head[0] & 0xFF) == 0xFF && head[1] == 3) authed = rest.length > 0 && rest[0] == '0';
                    byte[] r = dataPacket(txid, 0x7008, all.length);
                    System.arraycopy(all, 0, r, 24, all.length);
                    toPhone(r);
                }
            } catch (IOException e) {
                // The camera closed the connection, or close() did.
            } finally {
                close();
            }
        }

        void close() {
            sessions.remove(phone, this);
            StunServerStandIn.close(socket);
        }
    }

    // ---------------------------------------------------------------- bytes

    /**
     * A camera stream unit as media packets echoing txid: [header][attr, 16+n][u32 n, u32 frameNo,
     * u32 offset, u32 total][n bytes], in chunks of near-equal size (so none is under 52 bytes).
     */
    public static List<byte[]> mediaPackets(int attr, byte[] txid, byte[] unit, int frameNo) {
        List<byte[]> packets = new ArrayList<>();
        int chunks = (unit.length + CHUNK - 1) / CHUNK;
        for (int i = 0, off = 0; i < chunks; i++) {
            int n = (unit.length - off) / (chunks - i);
            byte[] d = dataPacket(txid, attr, 16 + n);
            putInt(d, 24, n);
            putInt(d, 28, frameNo);
            putInt(d, 32, off);
            putInt(d, 36, unit.length);
            System.arraycopy(unit, off, d, 40, n);
            packets.add(d);
            off += n;
        }
        return packets;
    }

    /** A packet of size bytes: [type, size-20, the request's txid or zeros]. */
    private static byte[] packet(int type, byte[] request, int size) {
        byte[] r = new byte[size];
        putShort(r, 0, type);
        putShort(r, 2, size - 20);
        if (request != null) System.arraycopy(request, 4, r, 4, 16);
        return r;
    }

    /** [header with the phone's txid][attr, n], the n value bytes to fill in at 24. */
    private static byte[] dataPacket(byte[] txid, int attr, int n) {
        byte[] r = packet(REPLY, null, 24 + n);
        System.arraycopy(txid, 0, r, 4, 16);
        tlv(r, 20, attr, n);
        return r;
    }

    private static void tlv(byte[] b, int at, int type, int len) {
        putShort(b, at, type);
        putShort(b, at + 2, len);
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    static void putInt(byte[] b, int at, int v) {
        putShort(b, at, v >> 16);
        putShort(b, at + 2, v);
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    static int getInt(byte[] b, int at) {
        return u16(b, at) << 16 | u16(b, at + 2);
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    // ---------------------------------------------------------------- by hand

    /**
     * java -cp DIR standin.StunServerStandIn [--host H] [--port N] [--direct] [--camera UID=HOST:PORT]...
     * e.g. --camera STANDIN0000000000001=127.0.0.1:5566 (the camera stand-in's remark and TCP port).
     */
    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = DEFAULT_PORT;
        boolean direct = false;
        List<String> cams = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--host": host = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--direct": direct = true; break;
                case "--camera": cams.add(args[++i]); break;
                default:
                    System.err.println("unknown option " + args[i] + "; see the comment on main()");
                    System.exit(2);
            }
        }
        StunServerStandIn server = new StunServerStandIn(host, port);
        server.setRelay(!direct);
        server.start();
        for (String c : cams) {
            String[] f = c.split("[=:]");
            server.register(f[0], f[1], Integer.parseInt(f[2]));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.printf("STUN/relay stand-in on %s: UDP %d, %s, cameras %s%n",
                host, server.getPort(), direct ? "direct" : "relay", cams);
        new java.util.concurrent.CountDownLatch(1).await();
    }
}
