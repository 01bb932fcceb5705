// Stand-in for Android's AndroidHttpClient, gone from the platform jar: only what HttpGetTask
// calls. The request goes out through java.net's HttpURLConnection and the answer comes back as
// Apache HttpCore's response types, which HttpGetTask reads. (Apache HttpClient's own client can't
// serve here: its SSL setup clashes with the older org.apache.http classes that Android keeps.)
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient {
    private final String _userAgent;
    private final ArrayList<HttpURLConnection> _connections = new ArrayList<>();

    private AndroidHttpClient(String userAgent) {
        _userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * Unlike Android's client, which returns redirects to the caller, times out after a minute and
     * sends a request's entity, this follows redirects, sets no timeout and sends no body.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        _connections.add(connection);
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("User-Agent", _userAgent);
        for (Header header : request.getAllHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        int status = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (body != null) {
            response.setEntity(new InputStreamEntity(body, connection.getContentLengthLong()));
        }
        return response;
    }

    public void close() {
        for (HttpURLConnection connection : _connections) {
            connection.disconnect();
        }
        _connections.clear();
    }
}
