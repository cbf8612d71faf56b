/*
 * Runs HttpRelayServer and a JDK HttpServer origin on free loopback ports, then sends requests to
 * the relay in its query form: the target URL goes in the url parameter, and options such as
 * am_cached_expired and am_redirect are appended. The origin's /page answers with the method, the
 * body and a running hit count. A repeated count therefore proves a response came from the relay's
 * cache and not from the origin. setUp starts the origin before the relay and tearDown stops them
 * in reverse, so each test gets fresh servers and a counter at zero.
 */
package com.teltetix.androidaiurjsproxy.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The relay started on a free port, asked the way a page's proxy script asks it, in front of a
 * local page that answers with its method, the body it got and a hit count.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRelayServerTest {
    /**
     * Incremented on the origin server's thread, hence atomic; its value ends every /page body, so
     * each origin visit is visible to the test.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private com.sun.net.httpserver.HttpServer origin;
    private HttpRelayServer relay;
    private String page;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, read back on the next line to build the page URL.
        origin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page = "http://127.0.0.1:" + origin.getAddress().getPort() + "/page";
        origin.createContext("/page", ex -> {
            // An empty request body leaves two spaces between method and count, as in "GET  1".
            byte[] body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8)
                    + " " + hits.incrementAndGet()).getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", page);
            // A length of -1 tells HttpServer the 302 carries no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        origin.start();
        // Port 0 again; the port actually bound comes from getListeningPort when building request
        // URLs.
        relay = new HttpRelayServer(RuntimeEnvironment.getApplication(), 0);
        relay.start();
    }

    @After
    public void tearDown() {
        relay.stop();
        origin.stop(0);
    }

    /**
     * Shorthand that sends the body as JSON.
     */
    private HttpURLConnection relay(String method, String url, String params, String json) throws IOException {
        return relay(method, url, params, "application/json", json);
    }

    private HttpURLConnection relay(String method, String url, String params, String type, String body) throws IOException {
        // params is appended unencoded after the url parameter, so callers pass either an empty
        // string or text starting with "&".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + relay.getListeningPort()
                + "/?url=" + URLEncoder.encode(url, "UTF-8") + params).openConnection();
        c.setRequestMethod(method);
        // With no body nothing is written here, and the request only goes out when the caller
        // reads the response code, a header or the stream.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        return c;
    }

    private String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void relaysGetPostHeadAndOptions() throws Exception {
        // The first GET with a 60-second lifetime reaches the origin, so the count is 1.
        String first = body(relay("GET", page + "?get", "&am_cached_expired=60", null));
        assertEquals("GET  1", first);
        // The repeated GET still shows count 1, so the origin was not asked a second time.
        assertEquals("served from the cache while it holds", first, body(relay("GET", page + "?get", "&am_cached_expired=60", null)));

        // Without am_cached_expired this POST reaches the origin and bumps the count to 2.
        assertEquals("POST {\"a\":1} 2", body(relay("POST", page + "?post", "", "{\"a\":1}")));
        // Cached by what is sent, not by the URL alone; a form goes on encoded as it came.
        assertEquals("POST {\"a\":1} 3", body(relay("POST", page, "&am_cached_expired=60", "{\"a\":1}")));
        // Same URL as the line above but a different JSON body gives 4 instead of the cached 3, so
        // the request body is part of what identifies a cached answer.
        assertEquals("POST {\"a\":2} 4", body(relay("POST", page, "&am_cached_expired=60", "{\"a\":2}")));
        // The form body reaches the origin with %26 and + unchanged, and as the fifth hit.
        assertEquals("POST a=x%26y+z 5", body(relay("POST", page, "", "application/x-www-form-urlencoded", "a=x%26y+z")));

        // With am_redirect=false the relay does not follow the 302; it answers 200 and passes the
        // origin's Location header on.
        HttpURLConnection head = relay("HEAD", "http://127.0.0.1:" + origin.getAddress().getPort() + "/moved", "&am_redirect=false", null);
        assertEquals(200, head.getResponseCode());
        assertEquals(page, head.getHeaderField("Location"));

        // An OPTIONS request gets a CORS answer allowing any origin and listing POST among the
        // methods.
        HttpURLConnection options = relay("OPTIONS", page, "", null);
        assertEquals(200, options.getResponseCode());
        assertEquals("*", options.getHeaderField("Access-Control-Allow-Origin"));
        assertTrue(options.getHeaderField("Access-Control-Allow-Methods").contains("POST"));
    }

    @Test
    public void cachesOnlyForTheSecondsAsked() throws Exception {
        String url = page + "?expiry";
        // With no lifetime given, two identical GETs reach the origin twice and carry different
        // counts.
        assertNotEquals("no am_cached_expired: not cached", body(relay("GET", url, "", null)), body(relay("GET", url, "", null)));

        // This call with a one-second lifetime reaches the origin and fills the cache.
        String cached = body(relay("GET", url, "&am_cached_expired=1", null));
        long start = System.currentTimeMillis();
        String now = cached;
        // Polls every 250 ms for up to 10 s until the body changes, which means the cached entry
        // lapsed and the origin was asked again.
        while (now.equals(cached) && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(250);
            now = body(relay("GET", url, "&am_cached_expired=1", null));
        }
        assertNotEquals("fetched anew once expired", cached, now);
        // start was taken after the cache was filled, so a fresh answer must come no sooner than
        // the one-second lifetime.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
