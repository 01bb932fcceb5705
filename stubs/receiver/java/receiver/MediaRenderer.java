// Stand-in for the receiver's UPnP media renderer, for runs and tests on this machine: the
// device itself is not rebuilt. It answers SSDP searches on 127.0.0.1 (unicast), serves its
// description and an icon, keeps AVTransport state, fetches each URI it is given (reading a WAV
// header for the length) and advances the position while playing. No sound is made.
package receiver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Unlike a real UPnP MediaRenderer, whose description also lists the RenderingControl and
 * ConnectionManager services that the standard device type requires, this one describes and
 * answers only AVTransport, so a control point that looks for volume or protocol info finds
 * neither.
 */
public final class MediaRenderer {
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String _name;
    private final int _ssdpPort;
    private final String _udn = "uuid:" + UUID.randomUUID();
    private DatagramSocket _ssdp;
    private ServerSocket _http;
    private byte[] _icon;

    private String _state = "NO_MEDIA_PRESENT";
    private String _uri = "";
    private int _fetched, _duration, _position; // bytes; ms; ms at _since
    private long _since;

    /** ssdpPort 0 takes a free port; see ssdpPort(). */
    public MediaRenderer(String friendlyName, int ssdpPort) {
        _name = friendlyName;
        _ssdpPort = ssdpPort;
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        _ssdp = new DatagramSocket(_ssdpPort, lo);
        _http = new ServerSocket(0, 50, lo);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        _icon = png.toByteArray();
        daemon(this::answerSearches);
        daemon(() -> {
            try {
                while (true) {
                    Socket s = _http.accept();
                    daemon(() -> serve(s));
                }
            } catch (IOException e) {
                // stopped
            }
        });
    }

    public synchronized void stop() {
        _ssdp.close();
        try {
            _http.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public synchronized int ssdpPort() {
        return _ssdp.getLocalPort();
    }

    /** The last URI the phone set. */
    public synchronized String uri() {
        return _uri;
    }

    /** Bytes fetched from that URI. */
    public synchronized int fetched() {
        return _fetched;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "MediaRenderer");
        t.setDaemon(true);
        t.start();
    }

    /** Answers each M-SEARCH for a media renderer, the one search target the phone sends. */
    private void answerSearches() {
        byte[] buf = new byte[2048];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                _ssdp.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(text);
                if (!text.startsWith("M-SEARCH") || !st.find() || !st.group(1).equals(DEVICE_TYPE)) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                        + _http.getLocalPort() + "/description.xml\r\nSERVER: stand-in/1.0 UPnP/1.0\r\nST: "
                        + DEVICE_TYPE + "\r\nUSN: " + _udn + "::" + DEVICE_TYPE + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                _ssdp.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            // Latin-1 keeps one char a byte, so Content-Length counts chars; the body is decoded below.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            int length = 0;
            String soapAction = "";
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                if (lower.startsWith("soapaction:")) soapAction = line.substring(11).replace("\"", "").trim();
            }
            char[] body = new char[length];
            for (int n = 0, r; n < length && (r = in.read(body, n, length - n)) > 0; n += r) {
            }
            String path = request.length > 1 ? request[1] : "";
            if (path.equals("/description.xml")) {
                reply(out, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/icon.png")) {
                reply(out, 200, "image/png", _icon);
            } else if (path.equals("/AVTransport/control") && request[0].equals("POST")) {
                String action = soapAction.substring(soapAction.indexOf('#') + 1);
                String result;
                int status = 200;
                try {
                    result = "<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + act(action, new String(new String(body).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8))
                            + "</u:" + action + "Response>";
                } catch (UpnpError e) {
                    status = 500;
                    result = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                            + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code
                            + "</errorCode></UPnPError></detail></s:Fault>";
                }
                reply(out, status, "text/xml; charset=\"utf-8\"", ("<?xml version=\"1.0\"?><s:Envelope"
                        + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + result
                        + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
            } else {
                reply(out, 404, "text/plain", new byte[0]);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void reply(OutputStream out, int status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + DEVICE_TYPE
                + "</deviceType><friendlyName>" + _name + "</friendlyName><modelNumber>SR-1</modelNumber><UDN>" + _udn
                + "</UDN><iconList><icon><mimetype>image/png</mimetype><url>/icon.png</url></icon></iconList><serviceList>"
                + "<service><serviceType>" + SERVICE + "</serviceType><controlURL>/AVTransport/control</controlURL></service>"
                + "</serviceList></device></root>";
    }

    private static final class UpnpError extends Exception {
        final int code;

        UpnpError(int code) {
            this.code = code;
        }
    }

    /** One AVTransport action on the state; returns the response's arguments. */
    private String act(String action, String body) throws UpnpError {
        if (action.equals("SetAVTransportURI")) {
            String uri = arg(body, "CurrentURI").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&amp;", "&");
            byte[] data = fetch(uri);
            synchronized (this) {
                _uri = uri;
                _fetched = data.length;
                // A WAV's byte rate stands at offset 28; its samples follow a 44-byte header.
                int rate = data.length > 44 ? (data[28] & 255) | (data[29] & 255) << 8 | (data[30] & 255) << 16 | (data[31] & 255) << 24 : 0;
                // Only a WAV with a 44-byte header gets a length here, where a real renderer
                // decodes the stream; any other media gets 0, so after Play the next action's
                // advance() finds the position at or past the end and drops to STOPPED.
                _duration = rate > 0 ? (int) ((data.length - 44) * 1000L / rate) : 0;
                _state = "STOPPED";
                _position = 0;
            }
            return "";
        }
        synchronized (this) {
            advance();
            switch (action) {
            case "Play":
                if (_state.equals("NO_MEDIA_PRESENT")) throw new UpnpError(701);
                setState("PLAYING");
                return "";
            case "Pause":
                if (!_state.equals("PLAYING")) throw new UpnpError(701);
                setState("PAUSED_PLAYBACK");
                return "";
            case "Stop":
                if (!_state.equals("NO_MEDIA_PRESENT")) setState("STOPPED");
                _position = 0;
                return "";
            case "Seek":   // by REL_TIME, the unit the phone seeks by
                String[] t = arg(body, "Target").split(":");
                // The Unit argument is never read, so a Target sent in any other seek mode is
                // still parsed as h:mm:ss and may throw on the wrong number of parts, where a
                // standard renderer checks the unit first.
                _position = Math.min(_duration, (int) ((Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Double.parseDouble(t[2])) * 1000));
                _since = System.currentTimeMillis();
                return "";
            case "GetTransportInfo":
                // The standard GetTransportInfo response also carries CurrentTransportStatus and
                // CurrentSpeed; this stub sends the state alone.
                return "<CurrentTransportState>" + _state + "</CurrentTransportState>";
            case "GetPositionInfo":
                // The standard response also holds Track, TrackDuration, TrackMetaData, TrackURI,
                // AbsTime, RelCount and AbsCount; only RelTime is sent here, so a client reading
                // the track length or URI from it finds nothing.
                return "<RelTime>" + time(_position) + "</RelTime>";
            default:
                throw new UpnpError(401);
            }
        }
    }

    /** Moves the position on by the time played since the last look; the track ends at its length. */
    private void advance() {
        long now = System.currentTimeMillis();
        if (_state.equals("PLAYING")) {
            _position += (int) (now - _since);
            if (_position >= _duration) {
                _state = "STOPPED";
                _position = 0;
            }
        }
        _since = now;
    }

    private void setState(String state) {
        _state = state;
        _since = System.currentTimeMillis();
    }

    private static byte[] fetch(String uri) throws UpnpError {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            try (InputStream in = con.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new UpnpError(716);
        }
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String time(int ms) {
        int s = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d.%03d", s / 3600, s / 60 % 60, s % 60, ms % 1000);
    }
}
