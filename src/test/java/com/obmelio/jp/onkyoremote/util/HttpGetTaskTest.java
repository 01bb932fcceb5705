/*
 * Starts a one-route HttpServer on the loopback interface that answers 404 with no body, fetches
 * from it with HttpGetTask, and checks that the callback gets a null response. The server is
 * stopped in finally, whether the wait passes or not.
 */
package com.obmelio.jp.onkyoremote.util;

import static org.junit.Assert.assertEquals;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpGetTaskTest {
    @Test
    public void aFailedAnswerWithoutABodyIsToldAsNoResponse() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer to send no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The callback may run on another thread than the polling one, so a concurrent list holds
        // the answers.
        List<String> answers = new CopyOnWriteArrayList<>();
        try {
            new HttpGetTask().request("http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png", "image/*",
                    response -> answers.add(String.valueOf(response)));
            OnStandIn.waitFor("the answer", () -> !answers.isEmpty());
            // String.valueOf(null) is "null", so "[null]" means exactly one callback, with a null
            // response.
            assertEquals("[null]", answers.toString());
        } finally {
            server.stop(0);
        }
    }
}
