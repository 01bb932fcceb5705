// Stand-in for the outside UPnP library (com.obmelio.jp.upnp), written small on java.net:
// finds devices with SSDP M-SEARCH and reads their descriptions.
package com.obmelio.jp.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Searches every SEARCH_INTERVAL ms for devices of one search target. A device is found once its
 * description has been read, and lost when it has missed LOST_AFTER searches in a row. The
 * listener is called on the discovery thread.
 *
 * The search goes to the address in the system property "upnp.ssdp.address" ("host:port"),
 * by default the SSDP multicast group 239.255.255.250:1900.
 */
public final class UpnpDiscovery {
    public interface Listener {
        void deviceFound(UpnpAdvDevice device);
        void deviceLost(UpnpAdvDevice device);
    }

    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String ADDRESS_PROPERTY = "upnp.ssdp.address";
    static final int SEARCH_INTERVAL = 2000; // ms
    static final int LOST_AFTER = 2;

    private final String _target;
    private final Listener _listener;
    private final Map<String, UpnpAdvDevice> _devices = new HashMap<>();
    private final Map<String, Integer> _missed = new HashMap<>();
    private DatagramSocket _socket;

    public UpnpDiscovery(String searchTarget, Listener listener) {
        _target = searchTarget;
        _listener = listener;
    }

    public synchronized void start() throws IOException {
        if (_socket != null) return;
        String address = System.getProperty(ADDRESS_PROPERTY, "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(address.substring(0, colon));
        int port = Integer.parseInt(address.substring(colon + 1));
        final DatagramSocket socket = new DatagramSocket();
        _socket = socket;
        Thread t = new Thread(() -> run(socket, host, port), "UpnpDiscovery");
        t.setDaemon(true);
        t.start();
    }

    /** Stops searching; devices found so far are not reported lost. */
    public synchronized void stop() {
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }
    }

    private void run(DatagramSocket socket, InetAddress host, int port) {
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + host.getHostAddress() + ":" + port
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + _target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] buf = new byte[2048];
        try {
            while (true) {
                socket.send(new DatagramPacket(search, search.length, host, port));
                HashSet<String> seen = new HashSet<>();
                long end = System.currentTimeMillis() + SEARCH_INTERVAL;
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    socket.setSoTimeout((int) left);
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    answer(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), p.getAddress(), seen);
                }
                for (Iterator<Map.Entry<String, UpnpAdvDevice>> i = _devices.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry<String, UpnpAdvDevice> e = i.next();
                    int missed = seen.contains(e.getKey()) ? 0 : _missed.get(e.getKey()) + 1;
                    _missed.put(e.getKey(), missed);
                    if (missed >= LOST_AFTER) {
                        i.remove();
                        _missed.remove(e.getKey());
                        _listener.deviceLost(e.getValue());
                    }
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void answer(String text, InetAddress from, HashSet<String> seen) {
        String[] lines = text.split("\r\n");
        if (!lines[0].startsWith("HTTP/1.1 200")) return;
        String location = null, usn = null, st = null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("LOCATION")) location = value;
            else if (name.equalsIgnoreCase("USN")) usn = value;
            else if (name.equalsIgnoreCase("ST")) st = value;
        }
        if (location == null || usn == null || !_target.equals(st)) return;
        seen.add(usn);
        if (_devices.containsKey(usn)) return;
        try {
            UpnpAdvDevice device = new UpnpAdvDevice(from, UpnpDeviceDescriptor.read(new URL(location)));
            _devices.put(usn, device);
            _missed.put(usn, 0);
            _listener.deviceFound(device);
        } catch (IOException e) {
            seen.remove(usn); // tried again on the next answer
        }
    }
}
