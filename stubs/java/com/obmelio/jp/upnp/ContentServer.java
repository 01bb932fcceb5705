// Stand-in for the outside UPnP library (com.obmelio.jp.upnp), written small on java.net:
// the phone's HTTP server that hands a renderer the song it was told to play.
package com.obmelio.jp.upnp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ContentServer {
    private static final int KEPT = 4; // the latest published songs stay served
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static ContentServer _shared;

    private final ServerSocket _server;
    private final Map<String, UpnpContent> _contents = new LinkedHashMap<String, UpnpContent>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, UpnpContent> eldest) {
            return size() > KEPT;
        }
    };
    private int _next;

    static synchronized ContentServer shared() throws IOException {
        if (_shared == null) _shared = new ContentServer();
        return _shared;
    }

    private ContentServer() throws IOException {
        _server = new ServerSocket(0);
        Thread t = new Thread(this::accept, "ContentServer");
        t.setDaemon(true);
        t.start();
    }

    /** Returns the URL under which the renderer at the far side of local gets the content. */
    synchronized String publish(UpnpContent content, InetAddress local) {
        String path = "/content/" + (++_next);
        _contents.put(path, content);
        String host = local instanceof Inet6Address ? "[" + local.getHostAddress() + "]" : local.getHostAddress();
        return "http://" + host + ":" + _server.getLocalPort() + path;
    }

    private void accept() {
        while (true) {
            try {
                final Socket s = _server.accept();
                Thread t = new Thread(() -> serve(s), "ContentServer-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
            }
            UpnpContent content;
            synchronized (this) {
                content = request.length > 1 ? _contents.get(request[1]) : null;
            }
            if (content == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            long size = content._size, start = 0, end = size - 1;
            Matcher m = range != null && size >= 0 ? RANGE.matcher(range) : null;
            boolean partial = m != null && m.matches() && Long.parseLong(m.group(1)) < size;
            if (partial) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            String head = (partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + size
                    : "HTTP/1.1 200 OK") + "\r\nContent-Type: " + content._mimeType + "\r\nAccept-Ranges: bytes\r\n"
                    + (size >= 0 ? "Content-Length: " + (end - start + 1) + "\r\n" : "") + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if ("HEAD".equals(request[0])) return;
            try (InputStream data = content._source.open()) {
                for (long k = start, n; k > 0 && (n = data.skip(k)) > 0; k -= n) {
                }
                long left = size >= 0 ? end - start + 1 : Long.MAX_VALUE;
                byte[] buf = new byte[8192];
                for (int n; left > 0 && (n = data.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // the renderer went away; nothing to tell
        }
    }
}
