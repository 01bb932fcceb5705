// Stand-in for the AV receiver, which these machines do not have: runs and tests talk to it
// instead. Written from the published ISCP protocol (eISCP framing over TCP, the UDP discovery
// query and the NRI device information); it shares no code with the app. Listens on 127.0.0.1
// only: ISCP over TCP and the discovery query over UDP, and its UPnP media renderer
// (MediaRenderer). The device information is stubs/receiver/nri.xml, read relative to the
// project directory. Amp answers the amplifier and tuner commands, NetUsb the NET/USB ones.
package receiver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves eISCP on loopback: the constructor loads the NRI text with its XML comments removed,
 * builds Amp and NetUsb over it, binds TCP and UDP to one port, and starts the renderer, an accept
 * thread, a discovery thread and a clock that calls NetUsb.tick once a second under this object's
 * lock. Each client gets its own thread, which unwraps packets with read and passes the bare
 * message to receive; receive logs it, then handle answers a QSTN query from value, offers any
 * other command to Amp and then NetUsb, and replies N/A if neither takes it. Every reply goes
 * through send to all connected sockets, and a socket whose write fails is dropped. Callers drive
 * it with apply and report, change the NRI answer with describe, and check what the app sent with
 * received, lastReceived and awaitReceived, which sleeps until the notifyAll in log wakes it.
 * Discovery answers only an exact ECNQSTN, replying with the model, the five-digit TCP port, the
 * destination and the MAC address taken from the NRI text.
 */
public final class Receiver {
    private static final int ISCP_PORT = 60128;
    private static final String NRI_FILE = "stubs/receiver/nri.xml";
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    volatile String _nri;
    final Amp _amp;
    final NetUsb _net;
    private final MediaRenderer _renderer;
    private final ServerSocket _server;
    private final DatagramSocket _udp;
    private final List<Socket> _clients = new CopyOnWriteArrayList<>();
    private final List<String> _received = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService _clock;
    private volatile boolean _running = true;

    /** Started by hand (README): ISCP and discovery on port 60128, the renderer's SSDP on a free port. */
    public static void main(String[] args) throws IOException {
        Receiver r = start(ISCP_PORT);
        System.out.println("Receiver stand-in " + text(r._nri, "model") + ": ISCP on 127.0.0.1:" + r.port()
                + " (TCP), discovery on 127.0.0.1:" + r.discoveryPort() + " (UDP), UPnP renderer's SSDP on 127.0.0.1:"
                + r.ssdpPort() + " (UDP)");
        try {
            Thread.currentThread().join();   // runs until killed
        } catch (InterruptedException e) {
            r.stop();
        }
    }

    /** ISCP over TCP and discovery over UDP on the same port number; 0 picks a free port for each. */
    public static Receiver start(int port) throws IOException {
        return new Receiver(port);
    }

    private Receiver(int port) throws IOException {
        _nri = new String(Files.readAllBytes(Paths.get(NRI_FILE)), StandardCharsets.UTF_8)
                .replaceAll("(?s)<!--.*?-->\\s*", "");
        _amp = new Amp(this, _nri);
        _net = new NetUsb(this, _amp, _nri);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        _server = new ServerSocket();
        _server.setReuseAddress(true);
        _server.bind(new InetSocketAddress(local, port));
        _udp = new DatagramSocket(new InetSocketAddress(local, port));
        _renderer = new MediaRenderer(text(_nri, "model"), 0);
        _renderer.start();
        daemon(this::accept, "receiver-tcp");
        daemon(this::discovery, "receiver-udp");
        _clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "receiver-clock");
            t.setDaemon(true);
            return t;
        });
        _clock.scheduleAtFixedRate(() -> {
            synchronized (this) {
                _net.tick();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public int port() {
        return _server.getLocalPort();
    }

    public int discoveryPort() {
        return _udp.getLocalPort();
    }

    /** The renderer's SSDP port: searches sent to 127.0.0.1 on it find the renderer. */
    public int ssdpPort() {
        return _renderer.ssdpPort();
    }

    public void stop() {
        _running = false;
        _renderer.stop();
        _clock.shutdownNow();
        _udp.close();
        try {
            _server.close();
            for (Socket s : _clients) {
                s.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** Its UPnP renderer: what it was given to play; stopping it alone loses it for the phone. */
    public MediaRenderer renderer() {
        return _renderer;
    }

    /** Sends a line to the app as the receiver would report it, e.g. an NCP popup none of its lists opens. */
    public synchronized void report(String line) {
        send(line);
    }

    /** Answers NRIQSTN with this text replaced from now on, e.g. for a model without a feature. */
    public synchronized void describe(String text, String replacement) {
        _nri = _nri.replace(text, replacement);
    }

    /** What the receiver answers to cmd + "QSTN" now, e.g. value("MVL") is "28"; null for N/A. */
    public synchronized String value(String cmd) {
        if (cmd.equals("NRI")) {
            return _nri;
        }
        String v = _amp.query(cmd);
        return v != null ? v : _net.query(cmd);
    }

    /** Every line received from the app, oldest first, without "!1", e.g. "MVLUP" or "NKYjazz". */
    public List<String> received() {
        return _received;
    }

    /** The parameter of the last line received with this command, or null. */
    public String lastReceived(String cmd) {
        for (int i = _received.size() - 1; i >= 0; i--) {
            if (_received.get(i).startsWith(cmd)) {
                return _received.get(i).substring(cmd.length());
            }
        }
        return null;
    }

    /** Waits until a received line starts with the given text; false after the timeout. */
    public synchronized boolean awaitReceived(String start, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (int seen = 0;; ) {
            for (; seen < _received.size(); seen++) {
                if (_received.get(seen).startsWith(start)) {
                    return true;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
    }

    /** Acts on a line as if given on the receiver's own panel or remote, e.g. "MVL30": the app hears the change. */
    public synchronized void apply(String line) {
        handle(line);
    }

    private synchronized void receive(String line) {
        log(line);
        handle(line);
    }

    /** Keeps a line from the app for received() and wakes awaitReceived. */
    private synchronized void log(String line) {
        _received.add(line);
        notifyAll();
    }

    private void handle(String line) {
        if (line.length() < 3) {
            return;
        }
        String cmd = line.substring(0, 3);
        String param = line.substring(3);
        if (param.equals("QSTN")) {
            echo(cmd);
        } else if (!_amp.set(cmd, param) && !_net.set(cmd, param)) {
            send(cmd + "N/A");
        }
    }

    /** Reports what the receiver would answer to cmd + "QSTN" now; true, for a handler that took the command. */
    boolean echo(String cmd) {
        String v = value(cmd);
        send(cmd + (v != null ? v : "N/A"));
        return true;
    }

    /** Sends one line to every connected client; called with this object's lock held. */
    void send(String line) {
        byte[] packet = packet(line);
        for (Socket s : _clients) {
            try {
                s.getOutputStream().write(packet);
            } catch (IOException e) {
                _clients.remove(s);
            }
        }
    }

    private String ecn() {
        return text(_nri, "model") + "/" + String.format("%05d", port()) + "/" + text(_nri, "destination") + "/"
                + text(_nri, "macaddress");
    }

    private void accept() {
        while (_running) {
            try {
                Socket s = _server.accept();
                _clients.add(s);
                daemon(() -> serve(s), "receiver-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (_running) {
                receive(read(in));
            }
        } catch (IOException e) {
            // client gone
        } finally {
            _clients.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void discovery() {
        byte[] buffer = new byte[1024];
        while (_running) {
            DatagramPacket query = new DatagramPacket(buffer, buffer.length);
            try {
                _udp.receive(query);
                String line = read(new DataInputStream(new ByteArrayInputStream(buffer, 0, query.getLength())));
                if (line.equals("ECNQSTN")) {
                    log(line);
                    byte[] reply = packet("ECN" + ecn());
                    _udp.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                }
            } catch (IOException e) {
                if (_udp.isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * Reads one eISCP packet: "ISCP", header size and data size (32-bit big-endian), version and
     * reserved bytes, then "!", the unit type and the message, ended by EOF, CR and/or LF. Returns
     * the message without "!", unit type and end characters.
     */
    private static String read(DataInputStream in) throws IOException {
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!new String(magic, StandardCharsets.US_ASCII).equals("ISCP")) {
            throw new IOException("not an eISCP packet");
        }
        int headerSize = in.readInt();
        int dataSize = in.readInt();
        if (headerSize < 12 || dataSize < 2 || dataSize > 1 << 20) {
            throw new IOException("bad eISCP sizes");
        }
        in.skipBytes(headerSize - 12);
        byte[] data = new byte[dataSize];
        in.readFully(data);
        String s = new String(data, StandardCharsets.UTF_8);
        int end = s.length();
        while (end > 2 && (s.charAt(end - 1) == 0x1A || s.charAt(end - 1) == '\r' || s.charAt(end - 1) == '\n')) {
            end--;
        }
        return s.charAt(0) == '!' ? s.substring(2, end) : "";
    }

    /** One eISCP packet from a receiver (unit type '1'), the message ended by EOF, CR and LF. */
    private static byte[] packet(String line) {
        byte[] data = ("!1" + line + "\u001A\r\n").getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(16 + data.length).put("ISCP".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putInt(data.length).put(new byte[] {1, 0, 0, 0}).put(data).array();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** The attributes of every element with this name in the NRI file, in file order. */
    static List<Map<String, String>> elements(String xml, String name) {
        List<Map<String, String>> list = new ArrayList<>();
        Matcher m = Pattern.compile("<" + name + "\\s([^>]*?)/?>").matcher(xml);
        while (m.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher a = ATTRIBUTE.matcher(m.group(1));
            while (a.find()) {
                attributes.put(a.group(1), a.group(2));
            }
            list.add(attributes);
        }
        return list;
    }

    static String text(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    static int number(String value, int radix, int fallback) {
        try {
            return Integer.parseInt(value, radix);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
