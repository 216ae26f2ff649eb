/*
 * Mh0xStandIn: a stand-in for the MH0x ("MHSX") home-security gateway device and for the IP
 * camera the app shows. It is written from the app's own code (add/MHxx, add/CtrlMh0x,
 * add/CmdOutSocket, add/EventInSocket, net/UDPDiscoverer, mhxx/SearchMhxx, add/SettingMh0x,
 * add/MH0xConfig, add/UpLoad, service/CamGetThread, CameraDiscover, ...) so that the app can be
 * run and tested on one machine: the app at 127.0.0.1, this stand-in at another loopback address
 * (127.0.0.2 by default). Plain JDK 17, no dependencies.
 *
 *   java stubs/gateway/Mh0xStandIn.java [ip] [--mac 00-04-12-34-56-78] [--camport 8080]
 *        [--camuser root] [--campass pass] [--ftp-dir DIR] [--ftp-port 21] [--model MHSX]
 *        [--regtimeout 30] [--arm-unit 60] [--types NONE,WINDOW,...]
 *
 * then type "help". In-process (JUnit): new Mh0xStandIn("127.0.0.2"), start(), command("..."),
 * inspect the public fields and getters, close().
 *
 * What it serves (ports are the app's):
 *   UDP  *:30303     discovery "Discovery: Who is out there?" -> "MODEL\r\nMAC\r\nOWNER" (from ip)
 *   TCP  ip:7577     one command per connection, reply lines, close
 *   UDP  -> owner:30388  "EVENT:<n>\r\n" when event lines are queued (fetched with GET EV)
 *   UDP  ip:30333    owner keep-alive "NOTIFY: I'm owner" (counted only)
 *   UDP  ip:30345    256-byte config frames (SET 4/18/34/294, GET 2/16/32/292 -> code0+1)
 *   TCP  ip:21       FTP-style firmware upload (UpLoad: 128-byte blocks paced by "#" lines)
 *   TCP  ip:8080     camera: GET /mjpg/video.mjpg with Basic auth -> multipart MJPEG
 *   UDP  *:13364     camera discovery FF FF FF FF FF FF 00 04 FF FB -> 76-byte reply
 */
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class Mh0xStandIn {

    // ------------------------------------------------------------------ ports (fixed by the app)
    public static final int DISCOVERY_PORT = 30303;      // UDPDiscoverer
    public static final int CMD_PORT = 7577;             // MHxx.cmdPortFinal
    public static final int EVENT_PORT = 30388;          // MHxx.udpeventPortFinal / EventInSocket
    public static final int NOTIFY_PORT = 30333;         // Notify
    public static final int CONFIG_PORT = 30345;         // SettingMh0x
    public static final int CAM_DISCOVERY_PORT = 13364;  // CameraDiscover
    public static final int FRAME = 256;                 // MH0xConfig.buffMax
    public static final int MAX_EV_PER_GET = 8;          // MHxx.EventQ keeps at most 9

    // Config request codes (the app's HBMainSv.setMh0xDbase sends these); reply code0 = request+1.
    public static final int GET_BASE = 2, SET_BASE = 4, GET_SENSOR = 16, SET_SENSOR = 18,
            GET_NAMES = 32, SET_NAMES = 34, GET_END = 292, SET_END = 294;

    /**
     * Sensor type codes = ordinals of the app's HBMainSv._Sensor_Type (sent in hex in sensor
     * events, decimal in SET REGIST:SENSOR). Default = the order declared in the project's
     * service/HBMainSv.java (_Sensor_Type, same codes as SensorType). The app's code only fixes
     * that 0 means "not registered" (DBase.resetSensorData: Type 0 "未登録"). Change it with
     * --types or setTypeNames() if HBMainSv's enum changes.
     */
    public static volatile String[] TYPE_NAMES = {"NONE", "DOOR", "WINDOW", "CRESCENT", "HUMAN",
            "FIRE_ALARM", "EMERGENCY", "MIMAMORI", "RISYO", "REMOCON", "REPEATER", "SHOCK",
            "WINDOW_ALONE", "CRESCENT_ALONE"};
    private static final String[][] TYPE_ALIASES = {{"FIRE", "FIRE_ALARM"}, {"KASAI", "FIRE_ALARM"},
            {"FIX", "SHOCK"}, {"MOTION", "HUMAN"}, {"SOS", "EMERGENCY"}, {"RISHO", "RISYO"},
            {"REMOTE", "REMOCON"}, {"INNER", "WINDOW"}, {"OUTER", "CRESCENT"}};

    // Sensor status bits, as Status.java / CtrlMh0x / MHxx read them.
    public static final int ST_OPEN = 0x01;    // door/crescent unlocked, window open, detector "on"
    public static final int ST_SHOCK = 0x04;   // vibration / intrusion / alarm
    public static final int ST_LINK = 0x10;    // linked (alive)
    public static final int ST_REG = 0x20;     // registered
    public static final int ST_BATT = 0x40;    // battery low

    /** One sensor slot of the gateway. */
    public static final class Sensor {
        public boolean registered;
        public int type;
        public boolean open, shock, battLow, linked = true;
        public boolean sound = true, keikai = true;
        public int rssi = -60;
        public String name = "";

        /** Status byte as the gateway reports it in GET STATUS:SENSORS and sensor events. */
        public int status() {
            if (!registered) return 0;
            return (open ? ST_OPEN : 0) | (shock ? ST_SHOCK : 0) | (linked ? ST_LINK : 0) | ST_REG
                    | (battLow ? ST_BATT : 0);
        }
    }

    // ------------------------------------------------------------------ settings
    public final String ip;
    public String mac = "00-04-12-34-56-78";
    public String model = "MHSX";
    public String version = "MHSX Build 2013/01/01 12:00 V1.05"; // split(" ")[4] = "V1.05"
    public String module = "RF920 V1.00";                        // split(" ")[1] = "V1.00"
    public int camPort = 8080;
    public String camUser = "root", camPass = "pass", camModel = "STANDIN-CAM";
    public int ftpPort = 21;
    public File ftpDir;
    public int eventPort = EVENT_PORT;
    public int registTimeoutSec = 30;
    /** SET OPMODE:KEIKAI,cnt arms after cnt * this many seconds (the app's cnt is minutes). */
    public int armDelayUnitSec = 60;
    /** In KEIKAI, opening/unlocking a sensor whose keikai flag is set also queues EVENT ALARM:n. */
    public boolean autoAlarm = true;
    /** "auto" (judge the received mail config), "ok" or "fail": outcome of SET MAIL:TX. */
    public String mailTestMode = "auto";
    public int frameIntervalMs = 200;
    /** true: print "[gw] ..." lines to stdout (main); false: only keep them in {@link #log}. */
    public boolean verbose = false;

    // ------------------------------------------------------------------ state
    public volatile String owner = "0.0.0.0";
    public int opmode = 0;              // 0 = KAIJO, 1 = KEIKAI
    public boolean buzzer = false;      // SET BUZZ:T|F (MH0xConfig default: buzzer suppressed)
    public int buzzReportCount = 0;     // SET BUZZ:9
    public int led = -1;
    public int channel = 0;
    public boolean scanning = false;
    public int[] scanRssi = null;       // 15 values for RSSI events; null = generated
    public final Sensor[] sensors = new Sensor[32];
    public final int[] remoteIds = new int[8];       // -1 = empty
    public final boolean[] remoteMail = new boolean[8];
    public final String[] remoteNames = new String[8];
    public int eventCounter = 0;                      // last EVENT:<n> sent, 1..99
    public final List<String> eventQueue = new ArrayList<>();
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final List<String> sentEventLines = Collections.synchronizedList(new ArrayList<>());
    public byte[] baseFrame, sensorFrame, endFrame;   // last SET frames (256 bytes), null = never
    public final TreeMap<Integer, byte[]> namePages = new TreeMap<>();
    public final List<String> configRequests = Collections.synchronizedList(new ArrayList<>());
    public Boolean namesWithRemotes = null;           // names layout; null = guess from page count
    public volatile String ftpUser, ftpPass, ftpFileName;
    public volatile byte[] ftpFileBytes;
    public volatile int ftpUploads = 0;
    public volatile boolean ftpBound = false;
    public volatile int notifyCount = 0, camFramesServed = 0, camDiscoveryCount = 0,
            camAuthFailures = 0, discoveryCount = 0;
    // pairing
    public int pendingRegSensor = -1, pendingRegType = -1;   // after SET REGIST:SENSOR
    public int pendingRegRemote = -1;                        // after SET REGIST:REMOTE
    public int waitingSensorType = -1;                       // console "pair <type>"
    public int waitingRemoteId = -1;                         // console "pairremote <id>"

    private final List<Closeable> closeables = new ArrayList<>();
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> regTimeout, remoteTimeout, waitTimeout, remoteWaitTimeout, armTask,
            scanTask;
    private DatagramSocket sender;
    private volatile boolean running;
    private final Random rnd = new Random(7);

    public Mh0xStandIn(String ip) {
        this.ip = ip == null || ip.isEmpty() ? "127.0.0.2" : ip;
        for (int i = 0; i < 32; i++) sensors[i] = new Sensor();
        Arrays.fill(remoteIds, -1);
        Arrays.fill(remoteNames, "");
    }

    public Mh0xStandIn() {
        this("127.0.0.2");
    }

    // ================================================================== life cycle
    public synchronized void start() throws IOException {
        if (running) return;
        running = true;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gw-timer");
            t.setDaemon(true);
            return t;
        });
        InetAddress me = InetAddress.getByName(ip);
        sender = keep(new DatagramSocket(new InetSocketAddress(me, 0)));
        DatagramSocket disc = keep(reusableUdp(DISCOVERY_PORT));
        thread("gw-discovery", () -> udpLoop(disc, this::onDiscovery));
        ServerSocket cmd = keep(new ServerSocket(CMD_PORT, 50, me));
        thread("gw-cmd", () -> acceptLoop(cmd, this::onCommandConnection));
        DatagramSocket cfg = keep(new DatagramSocket(new InetSocketAddress(me, CONFIG_PORT)));
        thread("gw-config", () -> udpLoop(cfg, p -> onConfig(cfg, p)));
        DatagramSocket ntf = keep(new DatagramSocket(new InetSocketAddress(me, NOTIFY_PORT)));
        thread("gw-notify", () -> udpLoop(ntf, p -> notifyCount++));
        ServerSocket cam = keep(new ServerSocket(camPort, 50, me));
        thread("gw-camera", () -> acceptLoop(cam, this::onCamera));
        DatagramSocket camDisc = keep(reusableUdp(CAM_DISCOVERY_PORT));
        thread("gw-camdisc", () -> udpLoop(camDisc, this::onCamDiscovery));
        try {
            ServerSocket ftp = keep(new ServerSocket(ftpPort, 50, me));
            ftpBound = true;
            thread("gw-ftp", () -> acceptLoop(ftp, this::onFtp));
        } catch (IOException e) {
            log("WARNING: FTP port " + ftpPort + " not bound (" + e.getMessage()
                    + "); firmware upload unavailable");
        }
        log("MH0x stand-in at " + ip + " model " + model + " MAC " + mac + ", camera port "
                + camPort + (ftpBound ? ", FTP port " + ftpPort : ""));
    }

    public void close() {
        List<Closeable> cs;
        synchronized (this) {
            running = false;
            if (timer != null) timer.shutdownNow();
            cs = new ArrayList<>(closeables);
            closeables.clear();
        }
        for (Closeable c : cs) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private <T extends Closeable> T keep(T c) {
        synchronized (closeables) {
            closeables.add(c);
        }
        return c;
    }

    private void forget(Closeable c) {
        synchronized (closeables) {
            closeables.remove(c);
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static DatagramSocket reusableUdp(int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));   // wildcard: also gets 127.255.255.255 broadcasts
        return s;
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private interface PacketHandler { void on(DatagramPacket p) throws IOException; }

    private interface ConnHandler { void on(Socket s) throws IOException; }

    private void udpLoop(DatagramSocket s, PacketHandler h) {
        byte[] buf = new byte[2048];
        while (running && !s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                h.on(p);
            } catch (IOException e) {
                if (running && !s.isClosed()) log("udp error: " + e);
            } catch (RuntimeException e) {
                log("udp handler error: " + e);
            }
        }
    }

    private void acceptLoop(ServerSocket ss, ConnHandler h) {
        while (running && !ss.isClosed()) {
            try {
                Socket s = ss.accept();
                keep(s);
                thread("gw-conn", () -> {
                    try {
                        h.on(s);
                    } catch (IOException e) {
                        log("connection ended: " + e.getMessage());
                    } catch (RuntimeException e) {
                        log("connection handler error: " + e);
                    } finally {
                        forget(s);
                    }
                });
            } catch (IOException e) {
                if (running && !ss.isClosed()) log("accept error: " + e);
            }
        }
    }

    private void log(String s) {
        synchronized (log) {
            log.add(s);
            if (log.size() > 5000) log.subList(0, 1000).clear();
        }
        if (verbose) System.out.println("[gw] " + s);
    }

    // ================================================================== discovery (UDP 30303)
    private void onDiscovery(DatagramPacket p) throws IOException {
        String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
        if (!req.startsWith("Discovery:")) return;
        discoveryCount++;
        byte[] r = (model + "\r\n" + mac + "\r\n" + owner).getBytes(StandardCharsets.ISO_8859_1);
        sender.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
        log("discovery from " + p.getAddress().getHostAddress() + " -> " + model + " " + mac
                + " owner " + owner);
    }

    // ================================================================== commands (TCP 7577)
    private void onCommandConnection(Socket s) throws IOException {
        s.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
                StandardCharsets.ISO_8859_1));
        String line = in.readLine();
        if (line == null) return;
        String peer = s.getInetAddress().getHostAddress();
        List<String> reply = deviceCommand(line.trim(), peer);
        StringBuilder sb = new StringBuilder();
        for (String r : reply) sb.append(r).append("\r\n");
        OutputStream out = s.getOutputStream();
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        s.shutdownOutput();
    }

    /** One device command as the app sends it over TCP 7577; returns the reply lines. */
    public synchronized List<String> deviceCommand(String c, String peer) {
        commands.add(c);
        log("CMD " + c + "  (from " + peer + ")");
        List<String> r = new ArrayList<>();
        try {
            if (c.equals("NOTIFY PORT:CLOSE")) {
                owner = "0.0.0.0";
                r.add("PORT:CLOSE");
            } else if (c.startsWith("NOTIFY PORT:")) {
                int port = Integer.parseInt(c.substring(12).trim());
                if (port > 0) eventPort = port;  // the app sends 0 (CtrlMh0x.eventPortFinal)
                r.add("PORT:" + port);
            } else if (c.equals("GET OWNER")) {
                r.add("OWNER:" + owner);
            } else if (c.equals("SET OWNER")) {
                owner = peer;
                r.add("OWNER:" + owner);
                if (!eventQueue.isEmpty()) pushEvent();
            } else if (c.equals("GET DBASE:SENSOR")) {
                StringBuilder sb = new StringBuilder("DBASE:");
                for (int i = 0; i < 32; i++) sb.append(i == 0 ? "" : ",").append(hex(sensors[i].registered ? sensors[i].type : 0));
                r.add(sb.toString());
            } else if (c.equals("GET STATUS:SENSORS")) {
                StringBuilder sb = new StringBuilder("SENSORS:");
                for (int i = 0; i < 32; i++) sb.append(i == 0 ? "" : ",").append(hex(sensors[i].status()));
                r.add(sb.toString());
            } else if (c.startsWith("SET REGIST:SENSOR:")) {
                String[] a = c.substring(18).split(",");
                startSensorRegist(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()));
                r.add("REGIST:SENSOR:" + a[0].trim());
            } else if (c.equals("SET REGIST:CANCEL")) {
                cancelRegist();
                r.add("REGIST:CANCEL");
            } else if (c.startsWith("SET DELETE:SENSOR:")) {
                int n = Integer.parseInt(c.substring(18).trim());
                if (n >= 0 && n < 32) sensors[n] = new Sensor();
                r.add("DELETE:SENSOR:" + n);
            } else if (c.startsWith("SET REGIST:REMOTE:")) {
                String[] a = c.substring(18).split(",");
                int n = Integer.parseInt(a[0].trim());
                if (n >= 0 && n < 8) {
                    remoteMail[n] = a.length > 1 && a[1].trim().equals("T");
                    startRemoteRegist(n);
                }
                r.add("REGIST:REMOTE:" + n);
            } else if (c.startsWith("SET DELETE:REMOTE:")) {
                int n = Integer.parseInt(c.substring(18).trim());
                if (n >= 0 && n < 8) remoteIds[n] = -1;
                r.add("DELETE:REMOTE:" + n);
            } else if (c.startsWith("SET FLAGS:SENSOR:")) {
                String[] a = c.substring(17).split(";");
                int n = Integer.parseInt(a[0].trim());
                String[] f = a[1].split(",");
                if (n >= 0 && n < 32) {
                    sensors[n].sound = f[0].trim().equals("T");
                    sensors[n].keikai = f.length > 1 && f[1].trim().equals("T");
                }
                r.add("FLAGS:SENSOR:" + n);
            } else if (c.startsWith("SET OPMODE:")) {
                setOpmodeFromApp(c.substring(11).trim());
                r.add("OPMODE:" + (opmode == 1 ? "KEIKAI" : "KAIJO"));
            } else if (c.equals("GET OPMODE")) {
                r.add("OPMODE:" + (opmode == 1 ? "KEIKAI" : "KAIJO"));
            } else if (c.equals("SET RF:RESET")) {
                r.add("RF:RESET");
            } else if (c.startsWith("SET SCAN:")) {
                setScan(c.substring(9).trim().equals("START"));
                r.add("SCAN:" + (scanning ? "START" : "STOP"));
            } else if (c.equals("GET PROPERTY")) {
                r.addAll(property());
            } else if (c.equals("MASTERRESET")) {
                masterReset();
                r.add("MASTERRESET");
            } else if (c.equals("SET MAIL:TX")) {
                String code = mailTestResult();
                r.add("MAIL:TX:" + (code.equals("00") ? "OK" : "FAIL"));
                queue("MAIL TEST " + mailTestTarget() + " " + mailTestFormat() + " RESULT=" + code);
            } else if (c.equals("SET MAIL:RX")) {
                r.add("MAIL:RX:OK");
            } else if (c.equals("GET VER")) {
                r.add("VER:" + version);
                r.add("MODULE:" + module);
            } else if (c.equals("GET EV")) {
                int k = Math.min(MAX_EV_PER_GET, eventQueue.size());
                r.add("NUMBER:" + k);
                for (int i = 0; i < k; i++) r.add(eventQueue.remove(0));
                sentEventLines.addAll(r.subList(1, r.size()));
                if (!eventQueue.isEmpty()) pushEvent();
            } else if (c.startsWith("SET LED:")) {
                led = Integer.parseInt(c.substring(8).trim());
                r.add("LED:" + led);
            } else if (c.startsWith("SET BUZZ:")) {
                String v = c.substring(9).trim();
                if (v.equals("9")) buzzReportCount++;
                else buzzer = v.equals("T");
                r.add("BUZZ:" + v);
            } else {
                log("unknown command, empty reply: " + c);
            }
        } catch (RuntimeException e) {
            log("bad command " + c + ": " + e + " (empty reply)");
            r.clear();
        }
        return r;
    }

    private List<String> property() {
        BaseConfig b = baseConfig();
        List<String> r = new ArrayList<>();
        r.add("BUILD:" + version);
        r.add("MODULE:" + module);
        r.add("CHANNEL:" + channel);
        r.add("OPMODE:" + opmode);
        r.add("MAILMODE:" + clamp(b.mailMode, 0, 2));          // MHxx.mailmodestr has 3 entries
        r.add("INTERVAL:" + clamp(b.activeChkInterval, 0, 3)); // MHxx.intervalstr has 4 entries
        r.add("GROUP:0");
        r.add("MIMAMORI:" + b.mimamoriInterval);
        r.add("CHNUM:" + (b.channelExtend ? "EXT" : "STD"));
        r.add("DFLAG:0");
        r.add("CHECK:F");
        return r;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static String hex(int v) {
        return String.format("%02X", v & 0xff);
    }

    // ------------------------------------------------------------------ operating mode
    private void setOpmodeFromApp(String arg) {
        String[] a = arg.split(",");
        if (armTask != null) armTask.cancel(false);
        armTask = null;
        if (a[0].equals("KEIKAI")) {
            int cnt = a.length > 1 ? Integer.parseInt(a[1].trim()) : 0;
            if (cnt > 0) {
                long ms = (long) cnt * armDelayUnitSec * 1000L;
                log("arming in " + ms / 1000 + " s");
                armTask = timer.schedule(() -> setMode(1, true), ms, TimeUnit.MILLISECONDS);
                return;
            }
            setMode(1, true);
        } else if (a[0].equals("KAIJO")) {
            setMode(0, true);
        }
    }

    private synchronized void setMode(int m, boolean event) {
        opmode = m;
        if (m == 0) for (Sensor s : sensors) s.shock = false;
        if (event) queue("EVENT MODE:" + (m == 1 ? "KEIKAI" : "KAIJO"));
    }

    // ------------------------------------------------------------------ pairing
    private void startSensorRegist(int n, int type) {
        cancel(regTimeout);
        pendingRegSensor = n;
        pendingRegType = type;
        if (waitingSensorType >= 0) {   // a sensor was already waiting: pair it a moment later
            regTimeout = timer.schedule(this::resolveSensorPairing, 1, TimeUnit.SECONDS);
        } else {
            regTimeout = timer.schedule(() -> registTimedOut(n), registTimeoutSec, TimeUnit.SECONDS);
        }
    }

    private synchronized void resolveSensorPairing() {
        if (pendingRegSensor < 0 || waitingSensorType < 0) return;
        int n = pendingRegSensor, t = waitingSensorType;
        cancel(regTimeout);
        cancel(waitTimeout);
        pendingRegSensor = -1;
        waitingSensorType = -1;
        if (t != pendingRegType) {
            log("pairing: sensor of type " + typeName(t) + " but " + typeName(pendingRegType)
                    + " was asked -> TYPE_ERROR");
            queue("REGIST SENSOR:" + n + ":TYPE_ERROR");
            return;
        }
        if (n >= 0 && n < 32) {
            Sensor s = new Sensor();
            s.registered = true;
            s.type = t;
            s.name = sensors[n].name;
            sensors[n] = s;
        }
        log("pairing: sensor " + n + " registered as " + typeName(t));
        queue("REGIST SENSOR:" + n + ":DONE");
    }

    private synchronized void registTimedOut(int n) {
        if (pendingRegSensor != n) return;
        pendingRegSensor = -1;
        log("pairing: sensor " + n + " timed out");
        queue("REGIST SENSOR:" + n + ":TIMEOUT");
    }

    private void startRemoteRegist(int n) {
        cancel(remoteTimeout);
        pendingRegRemote = n;
        if (waitingRemoteId >= 0) {
            remoteTimeout = timer.schedule(this::resolveRemotePairing, 1, TimeUnit.SECONDS);
        } else {
            remoteTimeout = timer.schedule(() -> remoteTimedOut(n), registTimeoutSec, TimeUnit.SECONDS);
        }
    }

    private synchronized void resolveRemotePairing() {
        if (pendingRegRemote < 0 || waitingRemoteId < 0) return;
        int n = pendingRegRemote, id = waitingRemoteId;
        cancel(remoteTimeout);
        cancel(remoteWaitTimeout);
        pendingRegRemote = -1;
        waitingRemoteId = -1;
        for (int i = 0; i < 8; i++) if (remoteIds[i] == id) remoteIds[i] = -1;
        remoteIds[n] = id;
        log("pairing: remote slot " + n + " registered with ID " + id);
        queue("REGIST REMOCON:" + id + ":DONE");   // the app stores this number as the remote's ID
    }

    private synchronized void remoteTimedOut(int n) {
        if (pendingRegRemote != n) return;
        pendingRegRemote = -1;
        queue("REGIST REMOCON:" + n + ":TIMEOUT");
    }

    private void cancelRegist() {
        cancel(regTimeout);
        cancel(remoteTimeout);
        pendingRegSensor = -1;
        pendingRegRemote = -1;
    }

    private static void cancel(ScheduledFuture<?> f) {
        if (f != null) f.cancel(false);
    }

    // ------------------------------------------------------------------ scan, reset, mail test
    private void setScan(boolean start) {
        cancel(scanTask);
        scanning = start;
        if (start) {
            queue(rssiLine());
            final long until = System.currentTimeMillis() + 60_000;
            scanTask = timer.scheduleAtFixedRate(() -> {
                synchronized (this) {
                    if (!scanning || System.currentTimeMillis() > until) {
                        scanning = false;
                        cancel(scanTask);
                        return;
                    }
                    queue(rssiLine());
                }
            }, 3, 3, TimeUnit.SECONDS);
        }
    }

    private String rssiLine() {
        StringBuilder sb = new StringBuilder("RSSI:");
        for (int i = 0; i < 15; i++) {
            int v = scanRssi != null && i < scanRssi.length ? scanRssi[i] : -105 + rnd.nextInt(45);
            sb.append(i == 0 ? "" : ",").append(v);
        }
        return sb.toString();
    }

    private void masterReset() {
        cancelRegist();
        for (int i = 0; i < 32; i++) sensors[i] = new Sensor();
        Arrays.fill(remoteIds, -1);
        Arrays.fill(remoteNames, "");
        opmode = 0;
        baseFrame = sensorFrame = endFrame = null;
        namePages.clear();
        channel = 0;
    }

    /** "00" = the test mail would go out; "01" no SMTP server, "02" no recipient in the config. */
    public synchronized String mailTestResult() {
        if (mailTestMode.equals("ok")) return "00";
        if (mailTestMode.equals("fail")) return "09";
        NamesMail m = namesMail();
        if (m.txServer.isEmpty()) return "01";
        for (String to : m.mailTo) if (to.contains("@")) return "00";
        return "02";
    }

    private String mailTestTarget() {
        NamesMail m = namesMail();
        for (String to : m.mailTo) if (to.contains("@") && !to.contains(" ")) return to;
        return "-";
    }

    private String mailTestFormat() {
        NamesMail m = namesMail();
        for (int i = 0; i < 5; i++) if (m.mailTo[i].contains("@")) return "1".equals(m.mailToHtml[i]) ? "HTML" : "TEXT";
        return "TEXT";
    }

    // ================================================================== events (UDP -> owner:30388)
    /** Queues event lines (as one batch) and tells the owner with EVENT:<n>. */
    public synchronized void queue(String... lines) {
        for (String l : lines) {
            eventQueue.add(l);
            log("EVENT queued: " + l);
        }
        if (eventQueue.size() > 200) eventQueue.subList(0, eventQueue.size() - 200).clear();
        pushEvent();
    }

    private synchronized void pushEvent() {
        if (owner.equals("0.0.0.0") || sender == null) return;
        eventCounter = eventCounter % 99 + 1;
        byte[] b = ("EVENT:" + eventCounter + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        try {
            sender.send(new DatagramPacket(b, b.length, new InetSocketAddress(owner, eventPort)));
            log("EVENT:" + eventCounter + " -> " + owner + ":" + eventPort);
        } catch (IOException e) {
            log("event push failed: " + e.getMessage());
        }
    }

    // ================================================================== console
    /** One console command; returns the text to print. */
    public synchronized String command(String line) {
        String[] a = line.trim().split("\\s+");
        String c = a[0].toLowerCase(Locale.ROOT);
        try {
            switch (c) {
                case "": return "";
                case "help": case "?": return help();
                case "status": case "st": return status();
                case "pair": {
                    int t = typeCode(a[1]);
                    waitingSensorType = t;
                    cancel(waitTimeout);
                    if (pendingRegSensor >= 0) {
                        resolveSensorPairing();
                        return "sensor of type " + typeName(t) + " paired with pending slot request";
                    }
                    waitTimeout = timer.schedule(() -> {
                        synchronized (this) { waitingSensorType = -1; }
                    }, registTimeoutSec * 2L, TimeUnit.SECONDS);
                    return "sensor of type " + typeName(t) + " waiting to pair (" + registTimeoutSec * 2 + " s)";
                }
                case "pairremote": {
                    int id = Integer.parseInt(a[1]);
                    if (id < 0 || id > 127) return "remote ID must be 0..127";
                    waitingRemoteId = id;
                    cancel(remoteWaitTimeout);
                    if (pendingRegRemote >= 0) {
                        resolveRemotePairing();
                        return "remote " + id + " paired with pending slot request";
                    }
                    remoteWaitTimeout = timer.schedule(() -> {
                        synchronized (this) { waitingRemoteId = -1; }
                    }, registTimeoutSec * 2L, TimeUnit.SECONDS);
                    return "remote " + id + " waiting to pair";
                }
                case "open": case "unlock": return sensorChange(a, true, null);
                case "close": case "lock": return sensorChange(a, false, null);
                case "alarm": return sensorChange(a, null, true);
                case "battlow": {
                    Sensor s = reg(a);
                    s.battLow = true;
                    queue("EVENT SENSOR:" + a[1] + ":BATT_LOW");
                    return "sensor " + a[1] + " battery low";
                }
                case "linkfail": {
                    Sensor s = reg(a);
                    s.linked = false;
                    queue("EVENT SENSOR:" + a[1] + ":LINK_FAIL");
                    return "sensor " + a[1] + " link failed";
                }
                case "flags": {
                    Sensor s = reg(a);
                    s.sound = a[2].equalsIgnoreCase("T");
                    s.keikai = a[3].equalsIgnoreCase("T");
                    queue("EVENT SENSOR:" + a[1] + ":FLAGS:" + tf(s.sound) + "," + tf(s.keikai));
                    return "sensor " + a[1] + " flags sound=" + tf(s.sound) + " keikai=" + tf(s.keikai);
                }
                case "rssi": {
                    Sensor s = reg(a);
                    s.rssi = Integer.parseInt(a[2]);
                    s.linked = true;
                    queue(sensorLine(Integer.parseInt(a[1])));
                    return "sensor " + a[1] + " rssi " + s.rssi;
                }
                case "button": {
                    int b = Integer.parseInt(a[1]);
                    if (b < 0 || b > 3) return "button 0..3";
                    if (b == 2) buzzer = true;
                    if (b == 3) buzzer = false;
                    queue("EVENT BUTTON:" + b);
                    return "button " + b;
                }
                case "remote": {
                    int n = Integer.parseInt(a[1]);
                    if (n < 0 || n > 7 || remoteIds[n] < 0) return "remote slot " + n + " not registered";
                    boolean arm = a[2].equalsIgnoreCase("keikai");
                    if (armTask != null) armTask.cancel(false);
                    opmode = arm ? 1 : 0;
                    // The number is the remote's ID, as in REGIST REMOCON:<id>:DONE (the app maps an
                    // ID to its slot with DBase remote.getRemoteNum).
                    queue("EVENT REMOTE:" + remoteIds[n] + "," + (arm ? "KEIKAI" : "KAIJO"));
                    return "remote " + n + " (ID " + remoteIds[n] + ") -> " + (arm ? "KEIKAI" : "KAIJO");
                }
                case "mode": {
                    boolean arm = a[1].equalsIgnoreCase("keikai");
                    if (armTask != null) armTask.cancel(false);
                    setMode(arm ? 1 : 0, true);
                    return "mode " + (arm ? "KEIKAI" : "KAIJO");
                }
                case "add": {
                    int n = Integer.parseInt(a[1]);
                    if (n < 0 || n > 31) return "slot 0..31";
                    Sensor s = new Sensor();
                    s.registered = true;
                    s.type = typeCode(a[2]);
                    s.name = a.length > 3 ? line.trim().split("\\s+", 4)[3] : "";
                    sensors[n] = s;
                    queue(sensorLine(n));
                    return "sensor " + n + " added as " + typeName(s.type);
                }
                case "del": {
                    int n = Integer.parseInt(a[1]);
                    sensors[n] = new Sensor();
                    return "sensor " + n + " removed";
                }
                case "events": return "queued: " + eventQueue + "\nsent: " + sentEventLines;
                case "config": return configDump();
                case "mailtest": mailTestMode = a[1].toLowerCase(Locale.ROOT); return "mail test " + mailTestMode;
                case "regtimeout": registTimeoutSec = Integer.parseInt(a[1]); return "pairing timeout " + registTimeoutSec + " s";
                case "armunit": armDelayUnitSec = Integer.parseInt(a[1]); return "arm delay unit " + armDelayUnitSec + " s";
                case "autoalarm": autoAlarm = a[1].equalsIgnoreCase("on"); return "auto alarm " + autoAlarm;
                case "quit": case "exit": return "bye";
                default: return "unknown command '" + a[0] + "' (try help)";
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return "missing argument (try help)";
        } catch (IllegalArgumentException | IllegalStateException e) {
            return "error: " + e.getMessage();
        }
    }

    private Sensor reg(String[] a) {
        int n = Integer.parseInt(a[1]);
        if (n < 0 || n > 31) throw new IllegalArgumentException("slot 0..31");
        if (!sensors[n].registered) throw new IllegalStateException("sensor " + n + " is not registered (pair or add it)");
        return sensors[n];
    }

    /** open/close (open = TRUE/FALSE) or alarm (shock = TRUE) for one sensor. */
    private String sensorChange(String[] a, Boolean open, Boolean shock) {
        Sensor s = reg(a);
        int n = Integer.parseInt(a[1]);
        s.linked = true;
        if (open != null) {
            s.open = open;
            if (!open) s.shock = false;
        }
        if (shock != null) s.shock = shock;
        List<String> lines = new ArrayList<>();
        lines.add(sensorLine(n));
        boolean alarm = Boolean.TRUE.equals(shock)
                || (Boolean.TRUE.equals(open) && autoAlarm && opmode == 1 && s.keikai);
        if (alarm) lines.add("EVENT ALARM:" + n);
        queue(lines.toArray(new String[0]));
        return "sensor " + n + " (" + typeName(s.type) + ") status " + hex(s.status())
                + (alarm ? " + ALARM" : "");
    }

    /** EVENT SENSOR:<n>:<typeHex>,<statusHex>,<sound T|F>,<keikai T|F>,<rssi> */
    public synchronized String sensorLine(int n) {
        Sensor s = sensors[n];
        return "EVENT SENSOR:" + n + ":" + hex(s.type) + "," + hex(s.status()) + "," + tf(s.sound)
                + "," + tf(s.keikai) + "," + s.rssi;
    }

    private static String tf(boolean b) {
        return b ? "T" : "F";
    }

    public static int typeCode(String s) {
        String u = s.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if (u.matches("\\d+")) return Integer.parseInt(u);
        if (u.startsWith("ST_")) u = u.substring(3);
        for (String[] al : TYPE_ALIASES) if (al[0].equals(u)) u = al[1];
        String[] names = TYPE_NAMES;
        for (int i = 0; i < names.length; i++) if (names[i].equals(u)) return i;
        throw new IllegalArgumentException("unknown sensor type " + s);
    }

    public static String typeName(int t) {
        String[] names = TYPE_NAMES;
        return t >= 0 && t < names.length ? names[t] + "(" + t + ")" : String.valueOf(t);
    }

    /** Replace the type order (names in ordinal order, e.g. HBMainSv._Sensor_Type's). */
    public static void setTypeNames(String... names) {
        String[] n = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String u = names[i].trim().toUpperCase(Locale.ROOT);
            n[i] = u.startsWith("ST_") ? u.substring(3) : u;
        }
        TYPE_NAMES = n;
    }

    private String help() {
        StringBuilder t = new StringBuilder();
        String[] names = TYPE_NAMES;
        for (int i = 0; i < names.length; i++) t.append(i == 0 ? "" : ", ").append(i).append('=').append(names[i]);
        return String.join("\n",
                "MH0x/MHSX gateway + IP camera stand-in at " + ip + " (MAC " + mac + ")",
                "Sensor slots n are 0..31 as on the wire (the app shows n+1); remote slots 0..7.",
                "  status                      show the gateway state",
                "  pair <type>                 a sensor of <type> is put in pairing mode (pairs with the",
                "                              app's Register, before or after it; wrong type -> TYPE_ERROR)",
                "  pairremote <id>             a remote control (ID 0..127) is put in pairing mode",
                "  open|close <n>              sensor n opens / closes (bit 0x01)",
                "  unlock|lock <n>             same bit: door/crescent unlocked / locked",
                "  alarm <n>                   vibration/intrusion (bit 0x04) + EVENT ALARM:<n>",
                "  battlow <n>  linkfail <n>   EVENT SENSOR:<n>:BATT_LOW / LINK_FAIL",
                "  rssi <n> <v>                new RSSI (dBm, e.g. -60) with a sensor event",
                "  flags <n> T|F T|F           EVENT SENSOR:<n>:FLAGS:<sound>,<keikai>",
                "  button <0..3>               gateway button (0 report sound, 1 stop, 2 buzzer on, 3 off)",
                "  remote <slot> keikai|kaijo  press on the remote in slot 0..7 (EVENT REMOTE:<its ID>,MODE)",
                "  mode keikai|kaijo           gateway arms/disarms itself (EVENT MODE:...)",
                "  add <n> <type> [name]       preset a registered sensor (queues its sensor event)",
                "  del <n>                     forget sensor n (no event)",
                "  events | config             event queue / decoded config frames",
                "  mailtest auto|ok|fail       outcome of the app's SET MAIL:TX",
                "  regtimeout <s>  armunit <s>  autoalarm on|off",
                "  help | quit",
                "Sensor types (code = HBMainSv._Sensor_Type ordinal, hex on the wire): " + t,
                "Status bits: 01 open/unlocked/detect, 04 shock/alarm, 10 linked, 20 registered, 40 battery low.",
                "In KEIKAI, open/unlock of a sensor with its keikai flag also queues EVENT ALARM:<n> (autoalarm).");
    }

    private String status() {
        StringBuilder sb = new StringBuilder();
        sb.append("ip ").append(ip).append("  model ").append(model).append("  mac ").append(mac)
                .append("  owner ").append(owner).append("  opmode ").append(opmode == 1 ? "KEIKAI" : "KAIJO")
                .append(armTask != null && !armTask.isDone() ? " (arming)" : "")
                .append("  buzzer ").append(buzzer ? "on" : "off").append("  channel ").append(channel)
                .append("\nevent counter ").append(eventCounter).append("  queued ").append(eventQueue.size())
                .append("  scanning ").append(scanning);
        if (pendingRegSensor >= 0) sb.append("\npairing requested: sensor ").append(pendingRegSensor)
                .append(" type ").append(typeName(pendingRegType));
        if (pendingRegRemote >= 0) sb.append("\npairing requested: remote slot ").append(pendingRegRemote);
        if (waitingSensorType >= 0) sb.append("\nsensor waiting to pair: ").append(typeName(waitingSensorType));
        if (waitingRemoteId >= 0) sb.append("\nremote waiting to pair: ID ").append(waitingRemoteId);
        for (int i = 0; i < 32; i++) {
            Sensor s = sensors[i];
            if (!s.registered) continue;
            sb.append(String.format("%nsensor %2d %-18s status %s sound %s keikai %s rssi %d %s", i,
                    typeName(s.type), hex(s.status()), tf(s.sound), tf(s.keikai), s.rssi, s.name));
        }
        for (int i = 0; i < 8; i++) if (remoteIds[i] >= 0) sb.append("\nremote ").append(i).append(" ID ")
                .append(remoteIds[i]).append(" ").append(remoteNames[i]);
        sb.append("\nconfig frames: base ").append(baseFrame != null).append(", sensor ").append(sensorFrame != null)
                .append(", name pages ").append(namePages.keySet()).append(", end mark ").append(endFrame != null);
        if (ftpFileName != null) sb.append("\nuploaded file ").append(ftpFileName).append(" (")
                .append(ftpFileBytes.length).append(" bytes)");
        sb.append("\ncamera frames served ").append(camFramesServed);
        return sb.toString();
    }

    // ================================================================== config frames (UDP 30345)
    private void onConfig(DatagramSocket s, DatagramPacket p) throws IOException {
        if (p.getLength() != FRAME) {
            log("config: ignored " + p.getLength() + "-byte packet");
            return;
        }
        byte[] f = Arrays.copyOf(p.getData(), FRAME);
        byte[] reply = configFrame(f);
        if (reply != null) s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
    }

    /** Handles one 256-byte request frame; returns the reply frame or null (unknown code). */
    public synchronized byte[] configFrame(byte[] f) {
        int code0 = (f[0] & 0xff) | (f[1] & 0xff) << 8, code1 = (f[2] & 0xff) | (f[3] & 0xff) << 8;
        configRequests.add(code0 + "/" + code1);
        byte[] payload;
        switch (code0) {
            case SET_BASE:
                baseFrame = f.clone();
                channel = f[55] & 0xff;
                payload = baseFrame;
                break;
            case GET_BASE:
                payload = baseFrame != null ? baseFrame : defaultBaseFrame();
                break;
            case SET_SENSOR:
                sensorFrame = f.clone();
                payload = sensorFrame;
                break;
            case GET_SENSOR:
                payload = sensorFrame != null ? sensorFrame : stateSensorFrame();
                break;
            case SET_NAMES:
                namePages.put(code1, f.clone());
                applyNames();
                payload = f;
                break;
            case GET_NAMES:
                payload = namePages.getOrDefault(code1, new byte[FRAME]);
                break;
            case SET_END:
                endFrame = f.clone();
                payload = endFrame;
                break;
            case GET_END:
                payload = endFrame != null ? endFrame : new byte[FRAME];
                break;
            default:
                log("config: unknown code0 " + code0 + " (no reply)");
                return null;
        }
        byte[] r = payload.clone();
        r[0] = (byte) (code0 + 1);
        r[1] = (byte) ((code0 + 1) >> 8);
        r[2] = f[2];
        r[3] = f[3];
        boolean set = code0 == SET_BASE || code0 == SET_SENSOR || code0 == SET_NAMES || code0 == SET_END;
        log("config " + (set ? "SET " : "GET ") + code0 + " page " + code1 + " -> reply " + (code0 + 1));
        return r;
    }

    private void applyNames() {
        NamesMail m = namesMail();
        for (int i = 0; i < 32; i++) sensors[i].name = m.sensorName[i];
        if (m.remoteName != null) System.arraycopy(m.remoteName, 0, remoteNames, 0, 8);
    }

    private byte[] defaultBaseFrame() {
        byte[] f = new byte[FRAME];
        try {
            byte[] a = InetAddress.getByName(ip).getAddress();
            System.arraycopy(a, 0, f, 4, 4);
            System.arraycopy(a, 0, f, 24, 4);
        } catch (IOException ignored) {
        }
        f[8] = (byte) 255;
        f[28] = (byte) 255;
        String[] m = mac.split("-");
        for (int i = 0; i < 6 && i < m.length; i++) f[32 + i] = (byte) Integer.parseInt(m[i], 16);
        putAscii(f, 38, 16, model);
        f[55] = (byte) channel;
        putAscii(f, 71, 16, model);
        f[87] = (byte) opmode;
        f[92] = (byte) (buzzer ? 0 : 0x10);
        return f;
    }

    private byte[] stateSensorFrame() {
        byte[] f = new byte[FRAME];
        for (int i = 0; i < 32; i++) {
            Sensor s = sensors[i];
            f[4 + i] = (byte) s.status();
            f[36 + i] = (byte) (s.registered ? s.type : 0);
            if (s.sound) f[68 + i / 8] |= (byte) (1 << (i % 8));
        }
        for (int i = 0; i < 8; i++) f[76 + i] = (byte) remoteIds[i];
        f[101] = (byte) -1;
        return f;
    }

    private static void putAscii(byte[] f, int off, int max, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, f, off, Math.min(max, b.length));
    }

    /** App+barrier block (MH0xConfig getByteFromStruct DATA_APP_AND_BARRIER). */
    public static final class BaseConfig {
        public String myIp, mask, gateway, dns1, dns2, defaultIp, defaultMask, mac, netBiosName,
                networkKey, nodeName, password;
        public int channel, networkId, specialBits, opMode, mailMode, notifyTimer,
                activeChkInterval, mimamoriInterval;
        public boolean dhcp, configMode, suppressWinOpen, suppressBuzzer, suppressBattLowMail,
                channelExtend, networkIdFlag;
    }

    /** Sensor+remote block (MH0xConfig setDataToSensorInfo; remote part when the app has remotes). */
    public static final class SensorBlock {
        public int[] status = new int[32], type = new int[32], sound = new int[4], mail = new int[4];
        public int[] remoteId = new int[8], remoteStatus = new int[8], remoteMailStatus = new int[8];
        public int remoteMail, remoteLastId;
    }

    /** Names+mail block (MH0xConfig setDataToMailAndName), pages 0.. concatenated. */
    public static final class NamesMail {
        public boolean withRemotes;
        public int pages;
        public String[] sensorName = new String[32], remoteName;
        public String address, userId, password, txServer, txAuth, rxServer, rxImap;
        public String[] mailTo = new String[5], mailToChange = new String[5],
                mailToEmergency = new String[5], mailToHtml = new String[5], mailFromEna = new String[5];
        public String mailCommand0, mailCommand1, mailPassword;
    }

    /** Program-end mark (key, checksum, length). */
    public static final class EndMark {
        public int key;
        public long checksum, length;
    }

    public synchronized BaseConfig baseConfig() {
        return decodeBase(baseFrame != null ? baseFrame : defaultBaseFrame());
    }

    public synchronized SensorBlock sensorBlock() {
        return decodeSensorBlock(sensorFrame != null ? sensorFrame : stateSensorFrame());
    }

    public synchronized NamesMail namesMail() {
        int last = namePages.isEmpty() ? -1 : namePages.lastKey();
        byte[] data = new byte[(last + 1) * (FRAME - 4)];
        for (var e : namePages.entrySet()) System.arraycopy(e.getValue(), 4, data, e.getKey() * (FRAME - 4), FRAME - 4);
        boolean rem = namesWithRemotes != null ? namesWithRemotes : last + 1 > 9;
        NamesMail m = decodeNamesMail(data, rem);
        m.pages = namePages.size();
        return m;
    }

    public synchronized EndMark endMark() {
        return endFrame == null ? null : decodeEndMark(endFrame);
    }

    // Convenience getters for tests.
    public String getNodeName() { return baseConfig().nodeName; }
    public String getNetworkKey() { return baseConfig().networkKey; }
    public String getLoginPassword() { return baseConfig().password; }
    public synchronized int getChannel() { return channel; }
    public synchronized String getOwner() { return owner; }
    public synchronized int getOpmode() { return opmode; }
    public synchronized boolean isBuzzer() { return buzzer; }
    public synchronized Sensor getSensor(int n) { return sensors[n]; }
    public synchronized String getSensorName(int n) { return sensors[n].name; }
    public synchronized int getRemoteId(int n) { return remoteIds[n]; }
    public synchronized List<String> getEventQueue() { return new ArrayList<>(eventQueue); }
    public byte[] getFtpFileBytes() { return ftpFileBytes; }
    public String getFtpFileName() { return ftpFileName; }

    public static BaseConfig decodeBase(byte[] f) {
        BaseConfig b = new BaseConfig();
        b.myIp = ipAt(f, 4);
        b.mask = ipAt(f, 8);
        b.gateway = ipAt(f, 12);
        b.dns1 = ipAt(f, 16);
        b.dns2 = ipAt(f, 20);
        b.defaultIp = ipAt(f, 24);
        b.defaultMask = ipAt(f, 28);
        StringBuilder m = new StringBuilder();
        for (int i = 0; i < 6; i++) m.append(i == 0 ? "" : "-").append(String.format("%02x", f[32 + i] & 0xff));
        b.mac = m.toString();
        b.netBiosName = str(f, 38, 16, StandardCharsets.ISO_8859_1).trim();
        b.dhcp = (f[54] & 0x40) != 0;
        b.configMode = (f[54] & 0x80) != 0;
        b.channel = f[55] & 0xff;
        b.networkId = (f[56] & 0xff) | (f[57] & 0xff) << 8;
        b.networkKey = str(f, 58, 12, StandardCharsets.ISO_8859_1);
        b.specialBits = f[70] & 0xff;
        StringBuilder nn = new StringBuilder();   // getNodeNameA skips zero bytes
        for (int i = 71; i < 87; i++) if (f[i] != 0) nn.append((char) (f[i] & 0xff));
        b.nodeName = nn.toString().trim();
        b.opMode = f[87] & 0xff;
        b.mailMode = f[88] & 0xff;
        b.notifyTimer = f[89] & 0xff;
        b.activeChkInterval = f[90] & 0xff;
        b.mimamoriInterval = f[91] & 0xff;
        b.suppressBattLowMail = (f[92] & 0x08) != 0;
        b.suppressBuzzer = (f[92] & 0x10) != 0;
        b.suppressWinOpen = (f[92] & 0x20) != 0;
        b.channelExtend = (f[92] & 0x40) != 0;
        b.networkIdFlag = (f[92] & 0x80) != 0;
        b.password = str(f, 93, 12, StandardCharsets.ISO_8859_1);
        return b;
    }

    public static SensorBlock decodeSensorBlock(byte[] f) {
        SensorBlock s = new SensorBlock();
        int p = 4;
        for (int i = 0; i < 32; i++) s.status[i] = f[p++] & 0xff;
        for (int i = 0; i < 32; i++) s.type[i] = f[p++] & 0xff;
        for (int i = 0; i < 4; i++) s.sound[i] = f[p++] & 0xff;
        for (int i = 0; i < 4; i++) s.mail[i] = f[p++] & 0xff;
        for (int i = 0; i < 8; i++) s.remoteId[i] = f[p++];       // signed, -1 = none
        for (int i = 0; i < 8; i++) s.remoteStatus[i] = f[p++] & 0xff;
        for (int i = 0; i < 8; i++) s.remoteMailStatus[i] = f[p++] & 0xff;
        s.remoteMail = f[p++] & 0xff;
        s.remoteLastId = f[p];
        return s;
    }

    /** data = the pages' payloads (252 bytes each) end to end. */
    public static NamesMail decodeNamesMail(byte[] data, boolean withRemotes) {
        NamesMail m = new NamesMail();
        m.withRemotes = withRemotes;
        Charset jis = Charset.forName("ISO-2022-JP");
        int[] p = {0};
        for (int i = 0; i < 32; i++) m.sensorName[i] = field(data, p, 48, jis);
        if (withRemotes) {
            m.remoteName = new String[8];
            for (int i = 0; i < 8; i++) m.remoteName[i] = field(data, p, 48, jis);
        }
        Charset u = StandardCharsets.UTF_8;
        m.address = field(data, p, 48, u);
        m.userId = field(data, p, 48, u);
        m.password = field(data, p, 48, u);
        m.txServer = field(data, p, 32, u);
        m.txAuth = field(data, p, 1, u);
        m.rxServer = field(data, p, 32, u);
        m.rxImap = field(data, p, 1, u);
        for (int i = 0; i < 5; i++) m.mailTo[i] = field(data, p, 48, u);
        for (int i = 0; i < 5; i++) m.mailToChange[i] = field(data, p, 1, u);
        for (int i = 0; i < 5; i++) m.mailToEmergency[i] = field(data, p, 1, u);
        for (int i = 0; i < 5; i++) m.mailToHtml[i] = field(data, p, 1, u);
        for (int i = 0; i < 5; i++) m.mailFromEna[i] = field(data, p, 1, u);
        m.mailCommand0 = field(data, p, 46, jis);
        m.mailCommand1 = field(data, p, 46, jis);
        m.mailPassword = field(data, p, 46, jis);
        return m;
    }

    public static EndMark decodeEndMark(byte[] f) {
        EndMark e = new EndMark();
        e.key = f[4] & 0xff;
        for (int i = 0; i < 4; i++) e.checksum |= (long) (f[5 + i] & 0xff) << (8 * i);
        for (int i = 0; i < 4; i++) e.length |= (long) (f[9 + i] & 0xff) << (8 * i);
        return e;
    }

    private static String field(byte[] d, int[] p, int w, Charset cs) {
        String s = p[0] + w <= d.length ? str(d, p[0], w, cs) : p[0] < d.length ? str(d, p[0], d.length - p[0], cs) : "";
        p[0] += w;
        return s;
    }

    private static String str(byte[] d, int off, int max, Charset cs) {
        int n = 0;
        while (n < max && off + n < d.length && d[off + n] != 0) n++;
        return new String(d, off, n, cs);
    }

    private static String ipAt(byte[] f, int o) {
        return (f[o] & 0xff) + "." + (f[o + 1] & 0xff) + "." + (f[o + 2] & 0xff) + "." + (f[o + 3] & 0xff);
    }

    private String configDump() {
        BaseConfig b = baseConfig();
        NamesMail m = namesMail();
        StringBuilder sb = new StringBuilder();
        sb.append("base").append(baseFrame == null ? " (default)" : "").append(": ip ").append(b.myIp)
                .append(" mac ").append(b.mac).append(" node '").append(b.nodeName).append("' key '")
                .append(b.networkKey).append("' password '").append(b.password).append("' channel ")
                .append(b.channel).append(" ext ").append(b.channelExtend).append(" mailmode ")
                .append(b.mailMode).append(" buzzer-suppress ").append(b.suppressBuzzer);
        SensorBlock s = sensorBlock();
        sb.append("\nsensor block").append(sensorFrame == null ? " (from state)" : "").append(": types ")
                .append(Arrays.toString(s.type)).append(" remote IDs ").append(Arrays.toString(s.remoteId));
        sb.append("\nnames (").append(m.pages).append(" pages, remotes ").append(m.withRemotes).append("):");
        for (int i = 0; i < 32; i++) if (!m.sensorName[i].isEmpty()) sb.append(" ").append(i).append("=").append(m.sensorName[i]);
        sb.append("\nmail: address ").append(m.address).append(" user ").append(m.userId).append(" smtp ")
                .append(m.txServer).append(" pop ").append(m.rxServer).append(" to ").append(Arrays.toString(m.mailTo));
        EndMark e = endMark();
        if (e != null) sb.append("\nend mark: key ").append(e.key).append(" checksum ")
                .append(Long.toHexString(e.checksum)).append(" length ").append(e.length);
        return sb.toString();
    }

    // ================================================================== firmware upload (TCP 21)
    private void onFtp(Socket s) throws IOException {
        s.setSoTimeout(120_000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = s.getOutputStream();
        ftpSend(out, "220 " + model + " FTP ready");
        InetSocketAddress dataAddr = null;
        String line;
        while ((line = in.readLine()) != null) {
            String cmd = line.trim(), verb = cmd.split(" ")[0].toUpperCase(Locale.ROOT);
            String arg = cmd.length() > verb.length() ? cmd.substring(verb.length()).trim() : "";
            log("FTP " + (verb.equals("PASS") ? "PASS ****" : cmd));
            switch (verb) {
                case "USER": ftpUser = arg; ftpSend(out, "331 Password required"); break;
                case "PASS": ftpPass = arg; ftpSend(out, "230 Logged in"); break;
                case "PORT": {
                    String[] a = arg.split(",");
                    if (a.length != 6) { ftpSend(out, "501 Bad PORT"); break; }
                    dataAddr = new InetSocketAddress(a[0] + "." + a[1] + "." + a[2] + "." + a[3],
                            Integer.parseInt(a[4].trim()) * 256 + Integer.parseInt(a[5].trim()));
                    ftpSend(out, "200 PORT command successful");
                    break;
                }
                case "STOR": {
                    if (dataAddr == null) { ftpSend(out, "425 Use PORT first"); break; }
                    ftpSend(out, "150 Opening data connection for " + arg);
                    byte[] file = ftpReceive(dataAddr, out);
                    dataAddr = null;
                    String name = new File(arg.replace('\\', '/')).getName();
                    synchronized (this) {
                        ftpFileName = name;
                        ftpFileBytes = file;
                        ftpUploads++;
                    }
                    if (ftpDir != null) {
                        ftpDir.mkdirs();
                        Files.write(new File(ftpDir, name.isEmpty() ? "upload.bin" : name).toPath(), file);
                    }
                    log("FTP received " + name + " (" + file.length + " bytes)");
                    ftpSend(out, "226 Transfer complete");
                    break;
                }
                case "QUIT": ftpSend(out, "221 Goodbye"); return;
                case "TYPE": case "MODE": case "STRU": case "NOOP": ftpSend(out, "200 OK"); break;
                default: ftpSend(out, "502 Command not implemented");
            }
        }
    }

    /**
     * Data connection as UpLoad drives it: the app writes one 128-byte block as soon as the
     * connection is accepted and one more for each "#" line on the control connection; with
     * nothing left it closes the data connection. A shorter last block is acknowledged once the
     * data goes quiet.
     */
    private byte[] ftpReceive(InetSocketAddress addr, OutputStream ctl) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (Socket d = new Socket()) {
            keep(d);
            d.bind(new InetSocketAddress(InetAddress.getByName(ip), 0));
            d.connect(addr, 5000);
            d.setSoTimeout(150);
            InputStream in = d.getInputStream();
            byte[] buf = new byte[4096];
            int pending = 0;
            long quietSince = System.currentTimeMillis();
            while (true) {
                try {
                    int n = in.read(buf);
                    if (n < 0) break;
                    file.write(buf, 0, n);
                    pending += n;
                    quietSince = System.currentTimeMillis();
                    while (pending >= 128) {
                        pending -= 128;
                        ftpSend(ctl, "#");
                    }
                } catch (SocketTimeoutException e) {
                    long quiet = System.currentTimeMillis() - quietSince;
                    if (pending > 0 || quiet > 2000) {
                        pending = 0;
                        quietSince = System.currentTimeMillis();
                        ftpSend(ctl, "#");
                    }
                    if (quiet > 120_000) break;
                }
            }
            forget(d);
        }
        return file.toByteArray();
    }

    private static void ftpSend(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    // ================================================================== camera (HTTP MJPEG)
    private static final String BOUNDARY = "BoundaryString";

    private void onCamera(Socket s) throws IOException {
        s.setSoTimeout(10_000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        if (request == null) return;
        String auth = null, h;
        while ((h = in.readLine()) != null && !h.isEmpty()) {
            int c = h.indexOf(':');
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Authorization")) auth = h.substring(c + 1).trim();
        }
        log("CAM " + request + (auth == null ? " (no auth)" : ""));
        OutputStream out = s.getOutputStream();
        String[] r = request.split(" ");
        if (r.length < 2 || !r[0].equals("GET") || !r[1].equals("/mjpg/video.mjpg")) {
            out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n\r\nnot found\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        String want = "Basic " + Base64.getEncoder().encodeToString((camUser + ":" + camPass).getBytes(StandardCharsets.UTF_8));
        if (auth == null || !auth.equals(want)) {
            camAuthFailures++;
            out.write(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n"
                    + "Content-Type: text/plain\r\nContent-Length: 13\r\n\r\nUnauthorized\n").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        out.write(("HTTP/1.0 200 OK\r\nServer: StandIn-Camera\r\nConnection: close\r\n"
                + "Content-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n"
                + "Cache-Control: no-cache\r\nPragma: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        for (int frame = 1; running && !s.isClosed(); frame++) {
            byte[] jpg = jpegFrame(frame);
            byte[] head = ("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
            // One write per part: CamGetThread looks for both headers and the JPEG in one read.
            byte[] part = new byte[head.length + jpg.length + 2];
            System.arraycopy(head, 0, part, 0, head.length);
            System.arraycopy(jpg, 0, part, head.length, jpg.length);
            part[part.length - 2] = '\r';
            part[part.length - 1] = '\n';
            out.write(part);
            out.flush();
            camFramesServed++;
            try {
                Thread.sleep(frameIntervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static final int[][] DIGITS = {{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7},
            {5, 5, 7, 1, 1}, {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    /** A plain 320x240 JPEG: a solid colour that changes each frame, a stripe and the frame number. */
    public static byte[] jpegFrame(int frame) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((frame * 0.07f) % 1f, 0.55f, 0.85f));
        g.fillRect(0, 0, 320, 240);
        for (int x = 0; x < 320; x += 16) {          // a stripe so the image is not trivially small
            g.setColor(new Color((x * 4 + frame * 8) % 256, 64, 160));
            g.fillRect(x, 200, 8, 40);
        }
        g.setColor(Color.BLACK);
        String n = String.valueOf(frame);
        int scale = 8, x0 = 20;
        for (char ch : n.toCharArray()) {
            int[] rows = DIGITS[ch - '0'];
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 3; x++)
                    if ((rows[y] >> (2 - x) & 1) != 0) g.fillRect(x0 + x * scale, 40 + y * scale, scale, scale);
            x0 += 4 * scale;
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", b);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ camera discovery (UDP 13364)
    private void onCamDiscovery(DatagramPacket p) throws IOException {
        byte[] q = p.getData();
        if (p.getLength() < 10 || (q[0] & q[1] & q[2] & q[3] & q[4] & q[5] & 0xff) != 0xff || q[7] != 0x04) return;
        camDiscoveryCount++;
        byte[] r = new byte[76];
        byte[] camMac = {0x00, 0x04, 0x0c, 0x00, 0x00, 0x02};
        System.arraycopy(camMac, 0, r, 0, 6);              // bytes 0..9: reply header
        System.arraycopy(q, 6, r, 6, 4);
        putAscii(r, 10, 32, camModel);                     // name from byte 10, ends at byte <= ' '
        System.arraycopy(InetAddress.getByName(ip).getAddress(), 0, r, 42, 4);
        r[46] = (byte) (camPort >> 8);
        r[47] = (byte) camPort;
        sender.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
        log("camera discovery from " + p.getAddress().getHostAddress() + " -> " + camModel);
    }

    // ================================================================== main
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String ip = "127.0.0.2";
        List<Runnable> sets = new ArrayList<>();
        Mh0xStandIn[] gw = new Mh0xStandIn[1];
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("--")) { ip = a; continue; }
            String v = i + 1 < args.length ? args[++i] : "";
            switch (a) {
                case "--mac": sets.add(() -> gw[0].mac = v); break;
                case "--camport": sets.add(() -> gw[0].camPort = Integer.parseInt(v)); break;
                case "--camuser": sets.add(() -> gw[0].camUser = v); break;
                case "--campass": sets.add(() -> gw[0].camPass = v); break;
                case "--ftp-dir": sets.add(() -> gw[0].ftpDir = new File(v)); break;
                case "--ftp-port": sets.add(() -> gw[0].ftpPort = Integer.parseInt(v)); break;
                case "--model": sets.add(() -> gw[0].model = v); break;
                case "--regtimeout": sets.add(() -> gw[0].registTimeoutSec = Integer.parseInt(v)); break;
                case "--arm-unit": sets.add(() -> gw[0].armDelayUnitSec = Integer.parseInt(v)); break;
                case "--types": setTypeNames(v.split(",")); break;
                default: System.err.println("unknown option " + a); System.exit(2);
            }
        }
        gw[0] = new Mh0xStandIn(ip);
        for (Runnable r : sets) r.run();
        gw[0].verbose = true;
        gw[0].start();
        System.out.println("[gw] type 'help' for the console commands");
        BufferedReader con = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = con.readLine()) != null) {
            String t = line.trim();
            if (t.equalsIgnoreCase("quit") || t.equalsIgnoreCase("exit")) break;
            String out = gw[0].command(t);
            if (!out.isEmpty()) System.out.println(out);
        }
        if (line == null) Thread.sleep(Long.MAX_VALUE);   // no console (stdin closed): keep serving
        gw[0].close();
    }
}
