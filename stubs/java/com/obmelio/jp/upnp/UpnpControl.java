// Stand-in for the outside UPnP library (com.obmelio.jp.upnp), written small on java.net:
// controls a media renderer's AVTransport service with SOAP calls, and hands it the song
// through the phone's own HTTP server (ContentServer).
package com.obmelio.jp.upnp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Actions (play, pause, stop, restart, seekTo) run in order on one background thread and return
 * at once. status() and position() ask the renderer and wait for its answer: call them off the UI
 * thread.
 */
public class UpnpControl {
    public interface PlayCallback {
        /** errorCode: the renderer's UPnP error code, -1 when it did not answer, 0 on success. */
        void onPlayResult(boolean success, int errorCode);
    }

    /** Error code when the renderer does not answer. */
    public static final int ERROR_NO_ANSWER = -1;
    private static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";

    private final URL _controlUrl;
    private final InetAddress _host;
    private final ExecutorService _actions;
    private volatile boolean _connected;

    protected UpnpControl() {
        _controlUrl = null;
        _host = null;
        _actions = null;
    }

    /** For a renderer found by UpnpDiscovery; its description must name an AVTransport service. */
    public UpnpControl(UpnpAdvDevice renderer) {
        _controlUrl = renderer.descriptor().avTransportControlUrl();
        _host = renderer.host();
        _actions = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "UpnpControl");
            t.setDaemon(true);
            return t;
        });
        _connected = _controlUrl != null;
    }

    /** True while the renderer answers; false after a call it did not answer. */
    public boolean isConnecting() {
        return _connected;
    }

    /** 1 stopped (or no media), 2 transitioning, 3 paused, 4 playing, 0 unknown or no answer. */
    public int status() {
        try {
            String state = invoke("GetTransportInfo", "").get("CurrentTransportState");
            if ("PLAYING".equals(state)) return 4;
            if ("PAUSED_PLAYBACK".equals(state)) return 3;
            if ("TRANSITIONING".equals(state)) return 2;
            if ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) return 1;
        } catch (IOException e) {
            // 0 below
        }
        return 0;
    }

    /** Position in the current track, in ms; 0 when unknown. */
    public int position() {
        try {
            return parseTime(invoke("GetPositionInfo", "<Speed>1</Speed>").get("RelTime"));
        } catch (IOException e) {
            return 0;
        }
    }

    /** Returns false when this renderer cannot be controlled; else the callback tells the result. */
    public boolean play(final UpnpContent content, final PlayCallback callback) {
        if (_controlUrl == null) return false;
        queue(() -> {
            String url = ContentServer.shared().publish(content, localAddressFacing(_host));
            invoke("SetAVTransportURI", "<CurrentURI>" + escape(url) + "</CurrentURI><CurrentURIMetaData>"
                    + escape(content.didl(url)) + "</CurrentURIMetaData>");
            invoke("Play", "<Speed>1</Speed>");
        }, callback);
        return true;
    }

    public void stop() {
        action("Stop", "", null);
    }

    public void pause() {
        action("Pause", "", null);
    }

    /** Plays on from where the renderer stands (after pause). */
    public void restart(PlayCallback callback) {
        action("Play", "<Speed>1</Speed>", callback);
    }

    public void seekTo(int msec) {
        action("Seek", "<Unit>REL_TIME</Unit><Target>" + timeString(msec) + "</Target>", null);
    }

    private void action(final String name, final String args, final PlayCallback callback) {
        if (_controlUrl == null) return;
        queue(() -> invoke(name, args), callback);
    }

    private interface Calls {
        void run() throws IOException;
    }

    /** Runs the calls on the action thread; the callback, if any, hears how they ended. */
    private void queue(final Calls calls, final PlayCallback callback) {
        _actions.execute(() -> {
            int code = 0;
            try {
                calls.run();
            } catch (IOException e) {
                code = e instanceof Fault ? ((Fault) e).code : ERROR_NO_ANSWER;
            }
            if (callback != null) callback.onPlayResult(code == 0, code);
        });
    }

    /** One SOAP call; returns the response's arguments by name. */
    private HashMap<String, String> invoke(String action, String args) throws IOException {
        if (_controlUrl == null) throw new IOException("no AVTransport");
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + SERVICE + "\"><InstanceID>0</InstanceID>" + args
                + "</u:" + action + "></s:Body></s:Envelope>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) _controlUrl.openConnection();
            con.setConnectTimeout(UpnpDeviceDescriptor.TIMEOUT);
            con.setReadTimeout(UpnpDeviceDescriptor.TIMEOUT);
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(bytes.length);
            con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            con.setRequestProperty("SOAPACTION", "\"" + SERVICE + "#" + action + "\"");
            try (OutputStream out = con.getOutputStream()) {
                out.write(bytes);
            }
            int status = con.getResponseCode();
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            Element root = UpnpDeviceDescriptor.parse(in != null ? in : new ByteArrayInputStream(new byte[0]))
                    .getDocumentElement();
            _connected = true;
            if (status >= 400) {
                String code = UpnpDeviceDescriptor.text(root, "errorCode");
                throw new Fault(code != null ? Integer.parseInt(code) : status);
            }
            HashMap<String, String> result = new HashMap<>();
            NodeList all = root.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                if (all.item(i).getNodeName().endsWith(action + "Response")) {
                    for (Node n = all.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            String name = n.getNodeName();
                            result.put(name.substring(name.indexOf(':') + 1), n.getTextContent().trim());
                        }
                    }
                }
            }
            return result;
        } catch (Fault e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            _connected = false;
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** The phone's address as the renderer sees it: connecting a UDP socket sends nothing. */
    private static InetAddress localAddressFacing(InetAddress remote) throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(remote, 9);
            return s.getLocalAddress();
        }
    }

    /** "H:MM:SS" or "H:MM:SS.fff" to ms; 0 for anything else (e.g. NOT_IMPLEMENTED). */
    static int parseTime(String s) {
        if (s == null) return 0;
        String[] p = s.split(":");
        if (p.length != 3) return 0;
        try {
            return (int) Math.round((Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60
                    + Double.parseDouble(p[2])) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String timeString(int msec) {
        int s = msec / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class Fault extends IOException {
        final int code;

        Fault(int code) {
            super("UPnP error " + code);
            this.code = code;
        }
    }
}
