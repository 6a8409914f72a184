/*
 * Stand-in for the Wi-Fi action camera device that the app (com.gallazo.w_dvp2p_hd) finds and
 * drives over the LAN. Plain Java 17, no Android. Tests start it in-process on 127.0.0.1; a person
 * starts it by hand with main(). It keeps its own state and answers from it:
 *
 *  - TCP command/stream socket (default 5566), one thread per connection. Frames are
 *    [marker 00|FF, command, u16 BE payload length, payload]; replies echo marker and command,
 *    carry the length of what follows, and have the exact sizes the app reads with readFully.
 *    Basic (00): 0x10-0x2F getters and 0x50-0x6F setters (set = get + 0x40), 0x12 status, 0x25
 *    battery/space, 0x51 snapshot, 0x52 record, 0x53 clock, 0x59 burst, 0x5F format, 0xA0
 *    version, 0xA1 list, 0xA2 delete, 0xA3 protect, 0xA5 read (thumbnails as "<base8>THN").
 *    Extended (FF): 03 auth, 04 password change, 05/06 video/audio stream, 07 control check,
 *    12 join-network settings, 13/14 Wi-Fi block get/set, 19 restore defaults, 21 numbers.
 *  - Streams: FF05/FF06 [01] send 12-byte-header units over that TCP connection; the AUTO form
 *    FF05/FF06 [01, port BE] pushes the same units as UDP chunks (0x7009 video, 0x700A audio) to
 *    the requesting address at that port (the app's 15566). Video is MJPEG it draws (a counter
 *    and the camera clock), audio an 8 kHz 16-bit mono PCM tone. They stop when the connection
 *    closes.
 *  - Discovery (UDP, default 5060): answers the 8-byte "hellop2p" to its sender with the 108-byte
 *    reply the app's search threads parse.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class CameraStandIn {
    public static final int DEFAULT_TCP_PORT = 5566;
    public static final int DEFAULT_DISCOVERY_PORT = 5060;
    public static final int DEFAULT_PHONE_STREAM_PORT = 15566;

    /** Values of the 0x12 status reply, byte 5. */
    public static final int STATUS_IDLE = 0, STATUS_RECORDING = 1, STATUS_NO_CARD = 3, STATUS_CARD_FULL = 4, STATUS_BUSY = 5;

    private static final int OK = 0, FAIL = 1;            // status byte of basic replies
    private static final int X_OK = '0', X_FAIL = '1';    // status byte of extended replies
    private static final int STREAM_W = 320, STREAM_H = 240, PICTURE_W = 640, PICTURE_H = 480;
    private static final int AUDIO_PERIOD_MS = 100;
    private static final int UDP_DATA = 1500 - 20;        // the app receives into 1500-byte buffers
    private static final int READ_CHUNK = 16 * 1024;      // data bytes per 0xA5 chunk
    private static final int MAX_RECORDED_FRAMES = 50;
    private static final long FULL_MARGIN = 1 << 20;      // the card counts as full below this free space
    private static final long VIDEO_BYTES_PER_SECOND = 1_000_000, PICTURE_BYTES = 500_000;
    private static final int WIFI_BLOCK = 164, WIFI_CHANNEL_AT = 162;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    // Configuration.
    private final String host;
    private final int tcpPortWanted;
    private final int discoveryPortWanted;

    // Device state, guarded by this.
    private final Card card = new Card();
    private final Map<Integer, Integer> settings = new TreeMap<>(defaultSettings());
    private String password = "888888";
    private String uid = "STANDIN001";
    private String remark = "STANDIN0000000000001";
    private String firmwareVersion = "SIM1.0.0_000000F";
    private int battery = 80;
    private boolean cardPresent = true;
    private long cardCapacity = 1L << 30;
    private boolean busy;
    private boolean recording;
    private LocalDateTime recordStart;
    private long recordStartMillis;
    private Duration clockOffset = Duration.ZERO;
    private String wifiSsid, wifiPassword;
    private int wifiChannel;
    private String stationSsid = "", stationPassword = "";
    private boolean stationMode;
    private String deviceNumber = "", personNumber = "";
    private Connection controlHolder;
    private int phoneStreamPort = DEFAULT_PHONE_STREAM_PORT;
    private boolean phoneStreamPortForced;
    private int streamFps = 5;
    private boolean verbose;
    private volatile boolean dropLogins;

    // Runtime.
    private volatile boolean running;
    private long startMillis;
    private ServerSocket server;
    private DatagramSocket discovery;
    private DatagramSocket udpOut;
    private ExecutorService threads;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong videoFramesSent = new AtomicLong();
    private final AtomicLong audioFramesSent = new AtomicLong();

    /** A camera on host (e.g. "127.0.0.1"); a port of 0 picks a free one, a discovery port below 0 turns discovery off. */
    public CameraStandIn(String host, int tcpPort, int discoveryPort) {
        this.host = host;
        this.tcpPortWanted = tcpPort;
        this.discoveryPortWanted = discoveryPort;
        resetWifi();
    }

    /** A camera on 127.0.0.1 with the app's ports. */
    public CameraStandIn() {
        this("127.0.0.1", DEFAULT_TCP_PORT, DEFAULT_DISCOVERY_PORT);
    }

    // ---------------------------------------------------------------- life cycle

    public synchronized void start() throws IOException {
        if (running) throw new IllegalStateException("already started");
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, tcpPortWanted), 50);
            udpOut = new DatagramSocket(new InetSocketAddress(host, 0));
            if (discoveryPortWanted >= 0) discovery = new DatagramSocket(new InetSocketAddress(host, discoveryPortWanted));
        } catch (IOException e) {
            closeAll();
            server = null;
            discovery = null;
            udpOut = null;
            throw e;
        }
        startMillis = System.currentTimeMillis();
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        running = true;
        threads.execute(this::acceptConnections);
        if (discovery != null) threads.execute(this::answerDiscovery);
    }

    /** Closes every socket and ends every thread; waits up to 2 s for them. */
    public void stop() {
        ExecutorService pool;
        synchronized (this) {
            running = false;
            pool = threads;
            closeAll();
        }
        if (pool == null) return;
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeAll() {
        closeQuietly(server);
        closeQuietly(discovery);
        closeQuietly(udpOut);
        for (Connection c : connections) closeQuietly(c.socket);
    }

    public boolean isRunning() {
        return running;
    }

    public String getHost() {
        return host;
    }

    /** The bound TCP port (useful after asking for port 0). */
    public synchronized int getTcpPort() {
        return server != null ? server.getLocalPort() : tcpPortWanted;
    }

    /** The bound discovery port, or -1 when discovery is off. */
    public synchronized int getDiscoveryPort() {
        if (discoveryPortWanted < 0) return -1;
        return discovery != null ? discovery.getLocalPort() : discoveryPortWanted;
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized String getPassword() { return password; }

    public synchronized void setPassword(String password) {
        if (password == null || password.isEmpty() || password.length() > 255) throw new IllegalArgumentException("password");
        this.password = password;
    }

    public synchronized String getUid() { return uid; }

    /** The 10-character uid of the discovery reply. */
    public synchronized void setUid(String uid) { this.uid = ascii(uid, 10, "uid"); }

    public synchronized String getRemark() { return remark; }

    /** The 20-character P2P UID ("remark") of the discovery reply. */
    public synchronized void setRemark(String remark) { this.remark = ascii(remark, 20, "remark"); }

    public synchronized String getFirmwareVersion() { return firmwareVersion; }

    /** 16 characters; a 16th character 'F' tells the app the camera does Full HD. */
    public synchronized void setFirmwareVersion(String version) { this.firmwareVersion = ascii(version, 16, "version"); }

    public synchronized int getBattery() { return battery; }

    /** Percent; over 100 means charging. */
    public synchronized void setBattery(int percent) { this.battery = percent & 0xFF; }

    public synchronized boolean isCardPresent() { return cardPresent; }

    public synchronized void setCardPresent(boolean present) { this.cardPresent = present; }

    public synchronized long getCardCapacity() { return cardCapacity; }

    /** Bytes the card holds; less than 1 MiB free counts as full. */
    public synchronized void setCardCapacity(long bytes) { this.cardCapacity = bytes; }

    public long getCardUsedBytes() { return card.usedBytes(); }

    public synchronized boolean isBusy() { return busy || recording; }

    /** Makes the file list answer "BUSY" (it also does while recording) and the status STATUS_BUSY. */
    public synchronized void setBusy(boolean busy) { this.busy = busy; }

    public synchronized boolean isRecording() { return recording; }

    /** What the 0x12 status command reports now (STATUS_*). */
    public synchronized int getStatus() {
        if (!cardPresent) return STATUS_NO_CARD;
        if (recording) return STATUS_RECORDING;
        if (cardFull()) return STATUS_CARD_FULL;
        if (busy) return STATUS_BUSY;
        return STATUS_IDLE;
    }

    /**
     * A setting by its getter code (0x10-0x2F), e.g. 0x14 resolution, 0x15 record seconds,
     * 0x16 motion detection on/off, 0x17 its sensitivity, 0x18 IR, 0x1B light frequency,
     * 0x1C-0x1E contrast/saturation/brightness, 0x22 picture size, 0x23 white balance, 0x24 burst count.
     */
    public synchronized int getSetting(int getCode) {
        return settings.getOrDefault(getCode, 0);
    }

    public synchronized void setSetting(int getCode, int value) {
        if (getCode < 0x10 || getCode >= 0x30) throw new IllegalArgumentException("not a getter code: " + getCode);
        settings.put(getCode, value);
    }

    public synchronized LocalDateTime getClock() { return LocalDateTime.now().plus(clockOffset); }

    /** Sets the camera clock (the app sets it with 0x53 when it connects). */
    public synchronized void setClock(LocalDateTime time) { clockOffset = Duration.between(LocalDateTime.now(), time); }

    public synchronized String getWifiSsid() { return wifiSsid; }

    public synchronized String getWifiPassword() { return wifiPassword; }

    public synchronized int getWifiChannel() { return wifiChannel; }

    public synchronized void setWifi(String ssid, String wifiPassword, int channel) {
        this.wifiSsid = ssid;
        this.wifiPassword = wifiPassword;
        this.wifiChannel = channel;
    }

    /** The network FF12 told the camera to join, and its mode byte ('1' = true). */
    public synchronized String getStationSsid() { return stationSsid; }

    public synchronized String getStationPassword() { return stationPassword; }

    public synchronized boolean getStationMode() { return stationMode; }

    public synchronized String getDeviceNumber() { return deviceNumber; }

    public synchronized String getPersonNumber() { return personNumber; }

    public synchronized int getPhoneStreamPort() { return phoneStreamPort; }

    /** Sends UDP pushes to this port instead of the port named in the AUTO stream request. */
    public synchronized void setPhoneStreamPort(int port) {
        this.phoneStreamPort = port;
        this.phoneStreamPortForced = true;
    }

    /** Video frames per second of the streams, 1-15 (default 5). */
    public synchronized void setStreamFps(int fps) { this.streamFps = Math.max(1, Math.min(15, fps)); }

    public long getVideoFramesSent() { return videoFramesSent.get(); }

    public long getAudioFramesSent() { return audioFramesSent.get(); }

    /** Prints each command received. */
    public synchronized void setVerbose(boolean verbose) { this.verbose = verbose; }

    /** While set, the camera closes a connection when a login (FF03) comes on it, with no reply. */
    public void setDropLogins(boolean drop) { this.dropLogins = drop; }

    /** Sends one unit of this kind (12-byte header + payload) on each TCP stream, between its frames. */
    public void sendStreamUnit(int kind, byte[] payload) throws IOException {
        for (Connection c : connections) {
            if (c.wantVideo && c.udpTarget == null) c.send(kind, payload);
        }
    }

    public List<String> getFileNames() { return card.names(); }

    public byte[] getFileBytes(String name) { return card.bytes(name); }

    public boolean isProtected(String name) { return card.isProtected(name); }

    /** Protects or unprotects a file (list flag '0' = protected); false when it is not on the card. */
    public boolean setProtected(String name, boolean isProtected) { return card.setProtected(name, isProtected); }

    /** Puts a file on the card; the name must be 8.3 with an upper-case extension, e.g. "IMG_0007.JPG". */
    public void addFile(String name, byte[] data, boolean isProtected) {
        card.add(name, data, getClock(), isProtected);
    }

    /** Puts two JPGs and one MJPEG AVI video, made now, on the card. */
    public void seedSampleFiles() {
        LocalDateTime now = getClock();
        addMade("IMG_", "JPG", Media.sceneJpeg(PICTURE_W, PICTURE_H, 1, now.minusMinutes(30), false), now.minusMinutes(30));
        addMade("IMG_", "JPG", Media.sceneJpeg(PICTURE_W, PICTURE_H, 2, now.minusMinutes(20), false), now.minusMinutes(20));
        addMade("VID_", "AVI", video(now.minusMinutes(10), 2000, 5), now.minusMinutes(10));
    }

    // ---------------------------------------------------------------- TCP

    private void acceptConnections() {
        while (running) {
            Socket socket;
            try {
                socket = server.accept();
                socket.setTcpNoDelay(true);
            } catch (IOException e) {
                if (!running) return;
                continue;
            }
            Connection c = new Connection(socket);
            connections.add(c);
            try {
                if (!running) throw new RejectedExecutionException();
                threads.execute(c);
            } catch (RejectedExecutionException e) {
                c.close();
                return;
            }
        }
    }

    /** One request, one reply (or null when the command has none). */
    private byte[] handle(Connection c, int marker, int cmd, byte[] p) {
        log("%s %02X %02X len %d", c.socket.getRemoteSocketAddress(), marker, cmd, p.length);
        if (marker == 0xFF) return extended(c, cmd, p);
        if (marker != 0x00) return frame(marker, cmd, FAIL);
        switch (cmd) {
            case 0x12: return frame(0, cmd, OK, getStatus());
            case 0x25: return space();
            // Snapshot and record answer '0'/'1' (0x31 is the only record failure the app knows).
            case 0x51: return frame(0, cmd, snapshot(1) ? X_OK : X_FAIL);
            case 0x52: return frame(0, cmd, p.length >= 1 && record(p[0] != 0) ? X_OK : X_FAIL);
            case 0x53: return frame(0, cmd, setClock(p) ? OK : FAIL);
            case 0x59: return frame(0, cmd, snapshot(getSetting(0x24)) ? X_OK : X_FAIL);
            case 0x5F: return frame(0, cmd, format() ? OK : FAIL);
            case 0xA0: return version();
            case 0xA1: return list(p);
            case 0xA2: return frame(0, cmd, delete(p) ? OK : FAIL);
            case 0xA3: return frame(0, cmd, protect(p) ? OK : FAIL);
            case 0xA5: return read(p);
            case 0x27: return frame(0, cmd, ("\0" + getUid()).getBytes(StandardCharsets.US_ASCII)); // camera name: [status, uid]
            default:
        }
        if (cmd >= 0x10 && cmd < 0x30) return get(cmd);
        if (cmd >= 0x50 && cmd < 0x70) return frame(0, cmd, set(cmd - 0x40, p) ? OK : FAIL);
        return frame(0, cmd, FAIL);
    }

    private byte[] extended(Connection c, int cmd, byte[] p) {
        switch (cmd) {
            case 0x03:
                if (dropLogins) {
                    c.close();
                    return null;
                }
                return frame(0xFF, cmd, c.authenticate(p) ? X_OK : X_FAIL);
            case 0x04: return frame(0xFF, cmd, changePassword(c, p) ? X_OK : X_FAIL);
            case 0x05:
            case 0x06:
                c.requestStream(cmd == 0x05, p);
                return null;
            case 0x07: return frame(0xFF, cmd, takeControl(c) ? X_OK : X_FAIL);
            case 0x12:
                joinNetwork(p);
                return null;
            case 0x13: return frame(0xFF, cmd, wifiBlock());
            case 0x14:
                setWifiBlock(p);
                return null;
            case 0x19:
                restoreDefaults();
                return frame(0xFF, cmd, X_OK);
            case 0x21: return frame(0xFF, cmd, setNumbers(p) ? X_OK : X_FAIL);
            default: return frame(0xFF, cmd, X_FAIL);
        }
    }

    /** Getter reply: [00 cmd 00 02 00 v]; 0x15 carries u16 BE seconds and 0x16 sensitivity then on/off (7 bytes). */
    private synchronized byte[] get(int cmd) {
        int v = getSetting(cmd);
        if (cmd == 0x15) return frame(0, cmd, OK, v >> 8, v);
        if (cmd == 0x16) return frame(0, cmd, OK, getSetting(0x17), v);
        return frame(0, cmd, OK, v);
    }

    /** A setter's value (u16 BE for 0x55, else one byte) kept under its getter code when valid. */
    private synchronized boolean set(int getCode, byte[] p) {
        int value;
        if (getCode == 0x15) {
            if (p.length < 2) return false;
            value = u16(p, 0);
        } else {
            if (p.length < 1) return false;
            value = p[0] & 0xFF;
        }
        if (!validSetting(getCode, value)) return false;
        settings.put(getCode, value);
        return true;
    }

    private static boolean validSetting(int code, int v) {
        switch (code) {
            case 0x10: return v >= 1 && v <= 30;
            case 0x14: return v >= 1 && v <= 3;
            case 0x16: case 0x18: return v == 0 || v == 1;
            case 0x17: return v <= 30;
            case 0x1B: return v == 100 || v == 120;
            case 0x1C: case 0x1D: case 0x1E: return v <= 15;
            case 0x22: return Arrays.asList(0, 1, 2, 3, 8, 12, 20).contains(v);
            case 0x23: return v <= 4;
            case 0x24: return v == 1 || v == 3 || v == 10;
            default: return true;
        }
    }

    private static Map<Integer, Integer> defaultSettings() {
        Map<Integer, Integer> d = new TreeMap<>();
        for (int code = 0x10; code < 0x30; code++) d.put(code, 0);
        d.put(0x10, 30);   // frame rate
        d.put(0x14, 2);    // resolution (1/2/3)
        d.put(0x15, 300);  // record length, seconds
        d.put(0x17, 15);   // motion sensitivity
        d.put(0x1B, 100);  // light frequency
        d.put(0x1C, 8);
        d.put(0x1D, 8);
        d.put(0x1E, 8);
        d.put(0x22, 12);   // picture size code
        d.put(0x24, 1);    // burst count
        return d;
    }

    /** [00 25 00 0A 00 battery, seconds left u32, pictures left u32]. */
    private synchronized byte[] space() {
        long free = cardPresent ? Math.max(0, cardCapacity - card.usedBytes()) : 0;
        byte[] body = new byte[10];
        body[0] = OK;
        body[1] = (byte) battery;
        putInt(body, 2, (int) Math.min(Integer.MAX_VALUE, free / VIDEO_BYTES_PER_SECOND));
        putInt(body, 6, (int) Math.min(Integer.MAX_VALUE, free / PICTURE_BYTES));
        return frame(0, 0x25, body);
    }

    /** [00 A0 00 11] then a 0 byte (the app drops the first byte of 17) and the 16-character version. */
    private synchronized byte[] version() {
        byte[] body = new byte[17];
        System.arraycopy(firmwareVersion.getBytes(StandardCharsets.US_ASCII), 0, body, 1, 16);
        return frame(0, 0xA0, body);
    }

    private synchronized boolean cardFull() {
        return card.usedBytes() + FULL_MARGIN > cardCapacity;
    }

    /** Takes count pictures (snapshot or burst); fails without a card or when it is full. */
    private synchronized boolean snapshot(int count) {
        if (!cardPresent || cardFull()) return false;
        for (int i = 0; i < Math.max(1, count); i++) {
            LocalDateTime now = getClock();
            addMade("IMG_", "JPG", Media.sceneJpeg(PICTURE_W, PICTURE_H, card.nextNumber(), now, recording), now);
        }
        return true;
    }

    /** Starts or stops recording; stopping puts the recorded video on the card. */
    private synchronized boolean record(boolean start) {
        if (start) {
            if (recording) return true;
            if (!cardPresent || cardFull()) return false;
            recording = true;
            recordStart = getClock();
            recordStartMillis = System.currentTimeMillis();
            return true;
        }
        if (!recording) return true;
        recording = false;
        if (cardPresent) {
            long millis = System.currentTimeMillis() - recordStartMillis;
            addMade("VID_", "AVI", video(recordStart, millis, streamFps), recordStart);
        }
        return true;
    }

    /** An MJPEG AVI of the scene from start over millis, at fps (at most MAX_RECORDED_FRAMES frames). */
    private static byte[] video(LocalDateTime start, long millis, int fps) {
        int count = (int) Math.max(1, Math.min(MAX_RECORDED_FRAMES, millis * fps / 1000));
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            frames.add(Media.sceneJpeg(STREAM_W, STREAM_H, i, start.plusNanos(i * 1_000_000_000L / fps), true));
        }
        return Media.avi(frames, STREAM_W, STREAM_H, fps);
    }

    private void addMade(String prefix, String ext, byte[] data, LocalDateTime time) {
        synchronized (card) {
            card.add(String.format("%s%04d.%s", prefix, card.nextNumber() % 10000, ext), data, time, false);
        }
    }

    /** 0x53: [year lo, year hi, month, day, hour, minute, second] sets the camera clock. */
    private synchronized boolean setClock(byte[] p) {
        if (p.length < 7) return false;
        try {
            LocalDateTime t = LocalDateTime.of((p[0] & 0xFF) | (p[1] & 0xFF) << 8, p[2], p[3], p[4], p[5], p[6]);
            clockOffset = Duration.between(LocalDateTime.now(), t);
            return true;
        } catch (java.time.DateTimeException e) {
            return false;
        }
    }

    private synchronized boolean format() {
        if (!cardPresent || recording) return false;
        card.clear();
        return true;
    }

    // ---------------------------------------------------------------- files

    /**
     * 0xA1 [start u32, count u32]: header [00 A1 len] then count records of 36 bytes from start;
     * a short page (less than 400) ends the app's paging. No card: "NOSD"; busy or recording: "BUSY".
     */
    private synchronized byte[] list(byte[] p) {
        if (!cardPresent) return frame(0, 0xA1, "NOSD".getBytes(StandardCharsets.US_ASCII));
        if (isBusy()) return frame(0, 0xA1, "BUSY".getBytes(StandardCharsets.US_ASCII));
        int start = p.length >= 4 ? getInt(p, 0) : 0;
        int count = p.length >= 8 ? getInt(p, 4) : 400;
        int max = 0xFFFF / Card.RECORD_SIZE;
        return frame(0, 0xA1, card.records(start, count < 0 || count > max ? max : count));
    }

    /**
     * 0xA5 [00 0B, name11, offset u32]: header [00 A5 len] then chunks of [20-byte header: [1] 0x0C,
     * [4..7] offset, [8..11] file size, [18..19] data length] + data. Up to 3 chunks for a file,
     * 1 for a thumbnail (the app reads only the first); at the end a chunk of length 0. A missing
     * file, or no card, gives a reply of length 0.
     */
    private byte[] read(byte[] p) {
        if (p.length < 17 || !isCardPresent()) return frame(0, 0xA5, new byte[0]);
        String name11 = new String(p, 2, 11, StandardCharsets.US_ASCII);
        long offset = getInt(p, 13) & 0xFFFFFFFFL;
        byte[] data = card.readable(name11);
        if (data == null) return frame(0, 0xA5, new byte[0]);
        int chunks = name11.endsWith("THN") ? 1 : 3;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < chunks; i++) {
            int n = (int) Math.max(0, Math.min(READ_CHUNK, data.length - offset));
            if (n == 0 && i > 0) break;
            byte[] head = new byte[20];
            head[1] = 0x0C;
            putInt(head, 4, (int) offset);
            putInt(head, 8, data.length);
            putShort(head, 18, n);
            body.writeBytes(head);
            body.write(data, (int) Math.min(offset, data.length), n);
            offset += n;
            if (n == 0) break;
        }
        return frame(0, 0xA5, body.toByteArray());
    }

    /** 0xA2 [name11]: fails when there is no card, no such file, or it is protected. */
    private boolean delete(byte[] p) {
        return isCardPresent() && card.delete(cString(p, 0, p.length));
    }

    /**
     * 0xA3 [name11, 1 protect | 0 unprotect], as CameraCommand sends it for codes 2304 and 2560
     * (GridFile's Protect and Unprotect).
     */
    private boolean protect(byte[] p) {
        return p.length >= 2 && isCardPresent() && card.setProtected(cString(p, 0, p.length - 1), p[p.length - 1] != 0);
    }

    // ---------------------------------------------------------------- extended commands

    /** [05 "admin" len password] as the auth and password-change requests carry them; null when malformed. */
    private static String[] userAndPassword(byte[] p) {
        List<String> fields = lengthPrefixed(p);
        return fields != null && fields.size() == 2 ? fields.toArray(new String[0]) : null;
    }

    private synchronized boolean checkPassword(byte[] p) {
        String[] f = userAndPassword(p);
        return f != null && f[0].equals("admin") && f[1].equals(password);
    }

    /** FF04: the connection must have passed FF03; the request's password becomes the camera's. */
    private synchronized boolean changePassword(Connection c, byte[] p) {
        String[] f = userAndPassword(p);
        if (!c.authenticated || f == null || !f[0].equals("admin") || f[1].isEmpty()) return false;
        password = f[1];
        return true;
    }

    /** FF07: granted while no other open connection holds control; the holder keeps it until it closes. */
    private synchronized boolean takeControl(Connection c) {
        if (controlHolder != null && controlHolder != c && !controlHolder.socket.isClosed()) return false;
        controlHolder = c;
        return true;
    }

    private synchronized void releaseControl(Connection c) {
        if (controlHolder == c) controlHolder = null;
    }

    /** FF12 (76-byte payload): SSID at 0..31, password at 32..65, [66] 0xFE, [67] '0'/'1'. */
    private synchronized void joinNetwork(byte[] p) {
        if (p.length < 68) return;
        stationSsid = cString(p, 0, 32);
        stationPassword = cString(p, 32, 34);
        stationMode = p[67] == '1';
    }

    /** FF13 block (164 bytes): SSID at 0 (32), password at 32 (128), channel at 162. */
    private synchronized byte[] wifiBlock() {
        byte[] block = new byte[WIFI_BLOCK];
        byte[] ssid = wifiSsid.getBytes(StandardCharsets.US_ASCII);
        byte[] pass = wifiPassword.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ssid, 0, block, 0, Math.min(32, ssid.length));
        System.arraycopy(pass, 0, block, 32, Math.min(128, pass.length));
        block[WIFI_CHANNEL_AT] = (byte) wifiChannel;
        return block;
    }

    /** FF14: the same block back; a channel outside 0..14 keeps the old one. */
    private synchronized void setWifiBlock(byte[] p) {
        if (p.length < WIFI_BLOCK) return;
        wifiSsid = cString(p, 0, 32);
        wifiPassword = cString(p, 32, 128);
        if (p[WIFI_CHANNEL_AT] >= 0 && p[WIFI_CHANNEL_AT] <= 14) wifiChannel = p[WIFI_CHANNEL_AT];
    }

    /** FF19: settings and Wi-Fi block back to defaults; password, numbers and card stay. */
    private synchronized void restoreDefaults() {
        settings.clear();
        settings.putAll(defaultSettings());
        resetWifi();
    }

    private synchronized void resetWifi() {
        wifiSsid = "STANDIN-CAM";
        wifiPassword = "12345678";
        wifiChannel = 6;
    }

    /** FF21 [05 device number, 06 person number]. */
    private synchronized boolean setNumbers(byte[] p) {
        List<String> f = lengthPrefixed(p);
        if (f == null || f.size() != 2) return false;
        deviceNumber = f.get(0);
        personNumber = f.get(1);
        return true;
    }

    // ---------------------------------------------------------------- streams

    /** One TCP connection: reads requests in its own thread; a stream request adds a pusher thread. */
    private final class Connection implements Runnable {
        final Socket socket;
        volatile boolean authenticated;
        private volatile boolean wantVideo, wantAudio;
        private volatile InetSocketAddress udpTarget;
        private final AtomicBoolean pushing = new AtomicBoolean();
        private int videoId, audioId;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (running) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    byte[] payload = new byte[u16(head, 2)];
                    in.readFully(payload);
                    byte[] reply = handle(this, head[0] & 0xFF, head[1] & 0xFF, payload);
                    if (reply != null) write(reply);
                }
            } catch (IOException e) {
                // The phone closed the connection, or stop() closed the socket.
            } finally {
                close();
            }
        }

        boolean authenticate(byte[] p) {
            authenticated = checkPassword(p);
            return authenticated;
        }

        synchronized void write(byte[] bytes) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }

        void close() {
            wantVideo = false;
            wantAudio = false;
            closeQuietly(socket);
            connections.remove(this);
            releaseControl(this);
        }

        /** FF05/FF06 [on] for TCP, [on, port BE] for UDP pushes; on = 0 stops that stream. */
        void requestStream(boolean video, byte[] p) {
            boolean on = p.length == 0 || p[0] != 0;
            if (p.length >= 3) {
                int port;
                synchronized (CameraStandIn.this) {
                    port = phoneStreamPortForced || u16(p, 1) == 0 ? phoneStreamPort : u16(p, 1);
                }
                udpTarget = new InetSocketAddress(socket.getInetAddress(), port);
            }
            if (video) wantVideo = on;
            else wantAudio = on;
            if (on && pushing.compareAndSet(false, true)) {
                try {
                    threads.execute(this::push);
                } catch (RejectedExecutionException e) {
                    pushing.set(false);
                }
            }
        }

        private void push() {
            do {
                pushWhileWanted();
                pushing.set(false);
            } while (running && !socket.isClosed() && (wantVideo || wantAudio) && pushing.compareAndSet(false, true));
        }

        /** Video every 1/fps s, 100 ms of audio every 100 ms, until neither is wanted or the connection ends. */
        private void pushWhileWanted() {
            long frameNumber = 0, sample = 0;
            long nextVideo = System.currentTimeMillis(), nextAudio = nextVideo;
            while (running && !socket.isClosed() && (wantVideo || wantAudio)) {
                long now = System.currentTimeMillis();
                int fps;
                boolean rec;
                LocalDateTime clock;
                synchronized (CameraStandIn.this) {
                    fps = streamFps;
                    rec = recording;
                    clock = getClock();
                }
                try {
                    if (wantVideo && now >= nextVideo) {
                        send(0x05, Media.sceneJpeg(STREAM_W, STREAM_H, frameNumber++, clock, rec));
                        videoFramesSent.incrementAndGet();
                        nextVideo = Math.max(nextVideo + 1000 / fps, now);
                    }
                    if (wantAudio && now >= nextAudio) {
                        int samples = Media.SAMPLE_RATE * AUDIO_PERIOD_MS / 1000;
                        send(0x06, Media.tone(sample, samples));
                        sample += samples;
                        audioFramesSent.incrementAndGet();
                        nextAudio = now - nextAudio > 1000 ? now : nextAudio + AUDIO_PERIOD_MS;
                    }
                } catch (IOException e) {
                    close();
                    return;
                }
                long wake = Math.min(wantVideo ? nextVideo : Long.MAX_VALUE, wantAudio ? nextAudio : Long.MAX_VALUE);
                try {
                    Thread.sleep(Math.max(1, Math.min(100, wake - System.currentTimeMillis())));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** A 12-byte-header unit [FF kind 00 08, timestamp ms u32, length u32] + payload, over TCP or UDP. */
        private void send(int kind, byte[] payload) throws IOException {
            byte[] unit = new byte[12 + payload.length];
            unit[0] = (byte) 0xFF;
            unit[1] = (byte) kind;
            putShort(unit, 2, 8);
            putInt(unit, 4, (int) (System.currentTimeMillis() - startMillis + 1));
            putInt(unit, 8, payload.length);
            System.arraycopy(payload, 0, unit, 12, payload.length);
            InetSocketAddress target = udpTarget;
            if (target == null) {
                write(unit);
            } else if (kind == 0x05) {
                videoId = videoId == Integer.MAX_VALUE ? 1 : videoId + 1;
                sendUdp(0x7009, unit, videoId, target);
            } else {
                audioId = audioId == Integer.MAX_VALUE ? 1 : audioId + 1;
                sendUdp(0x700A, unit, audioId, target);
            }
        }
    }

    /**
     * One datagram per chunk: [u16 magic, u16 16+n, u32 n, u32 offset, u32 frameId, u32 total] + n
     * bytes, as UdpReceiver reassembles them. Send errors are ignored (UDP).
     */
    private void sendUdp(int magic, byte[] unit, int frameId, SocketAddress target) {
        for (int off = 0; off < unit.length; off += UDP_DATA) {
            int n = Math.min(UDP_DATA, unit.length - off);
            byte[] d = new byte[20 + n];
            putShort(d, 0, magic);
            putShort(d, 2, 16 + n);
            putInt(d, 4, n);
            putInt(d, 8, off);
            putInt(d, 12, frameId);
            putInt(d, 16, unit.length);
            System.arraycopy(unit, off, d, 20, n);
            try {
                udpOut.send(new DatagramPacket(d, d.length, target));
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- discovery

    private void answerDiscovery() {
        byte[] buf = new byte[512];
        while (running) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                discovery.receive(in);
                if (in.getLength() >= 8 && new String(buf, 0, 8, StandardCharsets.US_ASCII).equals("hellop2p")) {
                    log("hello from %s", in.getSocketAddress());
                    byte[] reply = discoveryReply(in.getAddress());
                    discovery.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /**
     * 108 bytes: [4..5] port and [6..7] control port (both this TCP port), [8..71] the address as
     * NUL-terminated text, [72] stream type 1, [74] mode 1, [76..85] uid, [87..106] remark.
     */
    private synchronized byte[] discoveryReply(InetAddress asker) {
        byte[] r = new byte[108];
        int port = server.getLocalPort();
        putShort(r, 4, port);
        putShort(r, 6, port);
        byte[] ip = ownAddress(asker).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ip, 0, r, 8, Math.min(63, ip.length));
        r[72] = 1;
        r[74] = 1;
        System.arraycopy(uid.getBytes(StandardCharsets.US_ASCII), 0, r, 76, 10);
        System.arraycopy(remark.getBytes(StandardCharsets.US_ASCII), 0, r, 87, 20);
        return r;
    }

    /** The host's address as text; when bound to the wildcard, the local address that faces the asker. */
    private String ownAddress(InetAddress asker) {
        InetAddress bound = server.getInetAddress();
        if (!bound.isAnyLocalAddress()) return bound.getHostAddress();
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(asker, 9); // connect() on UDP only picks a route; nothing is sent
            return probe.getLocalAddress().getHostAddress();
        } catch (IOException e) {
            return bound.getHostAddress();
        }
    }

    // ---------------------------------------------------------------- bytes

    /** [marker, cmd, u16 BE length of body, body]. */
    static byte[] frame(int marker, int cmd, byte[] body) {
        byte[] f = new byte[4 + body.length];
        f[0] = (byte) marker;
        f[1] = (byte) cmd;
        putShort(f, 2, body.length);
        System.arraycopy(body, 0, f, 4, body.length);
        return f;
    }

    static byte[] frame(int marker, int cmd, int... body) {
        byte[] b = new byte[body.length];
        for (int i = 0; i < body.length; i++) b[i] = (byte) body[i];
        return frame(marker, cmd, b);
    }

    static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    static int getInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /** Fields of the form [len, bytes...] filling p exactly; null when they do not. */
    private static List<String> lengthPrefixed(byte[] p) {
        List<String> fields = new ArrayList<>();
        int at = 0;
        while (at < p.length) {
            int n = p[at] & 0xFF;
            if (at + 1 + n > p.length) return null;
            fields.add(new String(p, at + 1, n, StandardCharsets.ISO_8859_1));
            at += 1 + n;
        }
        return fields;
    }

    /** Text up to the first NUL within max bytes from at. */
    private static String cString(byte[] b, int at, int max) {
        int n = 0;
        while (n < max && at + n < b.length && b[at + n] != 0) n++;
        return new String(b, at, n, StandardCharsets.ISO_8859_1);
    }

    private static String ascii(String s, int length, String what) {
        if (s == null || s.length() != length || !StandardCharsets.US_ASCII.newEncoder().canEncode(s)) {
            throw new IllegalArgumentException(what + " must be " + length + " ASCII characters");
        }
        return s;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void log(String format, Object... args) {
        boolean on;
        synchronized (this) {
            on = verbose;
        }
        if (on) System.out.println("standin: " + String.format(format, args));
    }

    // ---------------------------------------------------------------- by hand

    /**
     * java -cp DIR standin.CameraStandIn [--host H] [--tcp-port N] [--discovery-port N|-1]
     *   [--phone-stream-port N] [--password P] [--uid U10] [--remark R20] [--seed] [--add FILE]...
     *   [--no-card] [--fps N] [--verbose]
     */
    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int tcp = DEFAULT_TCP_PORT, disc = DEFAULT_DISCOVERY_PORT;
        List<String[]> later = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--host": host = args[++i]; break;
                case "--tcp-port": tcp = Integer.parseInt(args[++i]); break;
                case "--discovery-port": disc = Integer.parseInt(args[++i]); break;
                case "--seed": case "--no-card": case "--verbose": later.add(new String[] {a}); break;
                case "--phone-stream-port": case "--password": case "--uid": case "--remark": case "--add": case "--fps":
                    later.add(new String[] {a, args[++i]});
                    break;
                default:
                    System.err.println("unknown option " + a + "; see the comment on main()");
                    System.exit(2);
            }
        }
        CameraStandIn cam = new CameraStandIn(host, tcp, disc);
        for (String[] o : later) {
            switch (o[0]) {
                case "--seed": cam.seedSampleFiles(); break;
                case "--no-card": cam.setCardPresent(false); break;
                case "--verbose": cam.setVerbose(true); break;
                case "--phone-stream-port": cam.setPhoneStreamPort(Integer.parseInt(o[1])); break;
                case "--password": cam.setPassword(o[1]); break;
                case "--uid": cam.setUid(o[1]); break;
                case "--remark": cam.setRemark(o[1]); break;
                case "--fps": cam.setStreamFps(Integer.parseInt(o[1])); break;
                case "--add":
                    Path file = Path.of(o[1]);
                    cam.addFile(file.getFileName().toString(), Files.readAllBytes(file), false);
                    break;
                default:
            }
        }
        cam.start();
        Runtime.getRuntime().addShutdownHook(new Thread(cam::stop));
        System.out.printf("camera stand-in on %s: TCP %d, discovery UDP %s, password %s, uid %s, remark %s, card %s%n",
                host, cam.getTcpPort(), cam.getDiscoveryPort() < 0 ? "off" : cam.getDiscoveryPort(),
                cam.getPassword(), cam.getUid(), cam.getRemark(), cam.isCardPresent() ? cam.getFileNames() : "none");
        new java.util.concurrent.CountDownLatch(1).await();
    }
}
