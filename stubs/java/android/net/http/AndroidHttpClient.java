// Stand-in for Android's AndroidHttpClient, gone from the platform jar: only what HttpGetTask
// calls, handed on to Apache HttpClient 4.5 from Maven Central.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {
    private final CloseableHttpClient _client;

    private AndroidHttpClient(String userAgent) {
        _client = HttpClients.custom().setUserAgent(userAgent).build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return _client.execute(request);
    }

    public void close() {
        try {
            _client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
