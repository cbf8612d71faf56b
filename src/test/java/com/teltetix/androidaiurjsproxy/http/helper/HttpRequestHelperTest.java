/*
 * Exercises HttpRequestHelper, both synchronously and with a callback, and also FileDownloader and
 * ImageLoader. All of them run against one JDK HttpServer context on a free loopback port, which
 * routes by request path. Requests are string maps with method and url keys, built by options,
 * plus optional body, contentType and am_redirect entries. The handler keeps the raw bytes of the
 * latest request body in lastBody, so a test can check the encoding the helper sent. The redirect
 * chain lets a test count how many hops the helper follows before it gives up.
 */
package com.teltetix.androidaiurjsproxy.http.helper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.teltetix.androidaiurjsproxy.util.FileDownloader;
import com.teltetix.androidaiurjsproxy.util.ImageLoader;
import com.teltetix.androidaiurjsproxy.util.SimpleImageLoadable;
import com.teltetix.quattropod.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * HttpRequestHelper, FileDownloader and ImageLoader against a local server: /page echoes the
 * method and body, /r/N redirects (308, which the platform leaves to the helper) N times before
 * /page, /moved answers 302 and /image.png is a 3x2 PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {
    /**
     * One helper instance serves every call in both tests, synchronous and callback alike.
     */
    private final HttpRequestHelper helper = new HttpRequestHelper();
    private com.sun.net.httpserver.HttpServer server;
    private String base;
    /**
     * Written on the server thread and read by the test only after a synchronous request has
     * returned.
     */
    private byte[] lastBody;

    @Before
    public void setUp() throws IOException {
        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A newly allocated TYPE_INT_RGB image is all black; only its 3x2 size is checked later.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Context "/" matches every path, so the branches below choose the reply.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            lastBody = ex.getRequestBody().readAllBytes();
            byte[] body = (ex.getRequestMethod() + " " + new String(lastBody, UTF_8)).getBytes(UTF_8);
            int code = 200;
            if (path.startsWith("/r/")) {
                int left = Integer.parseInt(path.substring(3));
                // /r/2 points to /r/1 and /r/1 to /page, so /r/N costs N redirects before /page
                // answers.
                ex.getResponseHeaders().add("Location", base + (left > 1 ? "/r/" + (left - 1) : "/page"));
                code = 308;
                body = new byte[0];
            } else if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", base + "/page");
                code = 302;
            } else if (path.equals("/image.png")) {
                body = png.toByteArray();
            }
            // Redirect replies have an empty body and are sent with -1, meaning no body at all.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Map<String, String> options(String method, String path) {
        Map<String, String> options = new HashMap<>();
        options.put("method", method);
        options.put("url", base + path);
        return options;
    }

    @Test
    public void fetchesSyncAsyncAndThroughDownloaderAndImageLoader() throws Exception {
        // An empty request body leaves just the method and a trailing space.
        assertEquals("GET ", helper.request(options("GET", "/page")).getData());

        Map<String, String> post = options("POST", "/page");
        post.put("body", "a=1");
        post.put("contentType", "application/x-www-form-urlencoded");
        assertEquals("POST a=1", helper.request(post).getData());
        // é and € are outside ASCII, so decoding lastBody as UTF-8 and getting the text back shows
        // the helper sent the form body as UTF-8 bytes.
        post.put("body", "a=\u00e9\u20ac");
        helper.request(post);
        assertEquals("a=\u00e9\u20ac", new String(lastBody, UTF_8));

        Map<String, String> head = options("HEAD", "/moved");
        // The flag is the string "false" because the map holds strings; the helper then returns
        // the 302's own headers instead of following it.
        head.put("am_redirect", "false");
        assertEquals(base + "/page", helper.request(head).getHeaders().get("Location").get(0));

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<HttpResult> async = new AtomicReference<>();
        // The callback may run off the test thread; the latch and AtomicReference carry its result
        // back.
        helper.request(options("GET", "/page"), result -> {
            async.set(result);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("GET ", async.get().getData());

        AtomicReference<String> file = new AtomicReference<>();
        // Both work in the background and report through callbacks; waitFor polls until both
        // results are set or 10 s pass.
        new FileDownloader(base + "/page").download(file::set);
        AtomicReference<Bitmap> image = new AtomicReference<>();
        new ImageLoader(base + "/image.png").load(new SimpleImageLoadable() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                image.set(bitmap);
            }
        });
        assertTrue(AppHarness.waitFor(() -> file.get() != null && image.get() != null, 10000));
        assertEquals("GET ", file.get());
        // A 3x2 bitmap shows the PNG bytes were fetched and decoded.
        assertEquals(3, image.get().getWidth());
        assertEquals(2, image.get().getHeight());
    }

    @Test
    public void getFollowsAtMostFourRedirects() {
        // /r/4 goes to /r/3, /r/2, /r/1 and then /page, four redirects, which succeed; /r/5 needs
        // five, and the helper returns null.
        assertEquals("GET ", helper.request(options("GET", "/r/4")).getData());
        assertNull(helper.request(options("GET", "/r/5")));
    }
}
