/*
 * Keeps a process-wide in-memory map of fetched page text with a lifetime per entry, and installs
 * the platform HTTP response cache on disk, for the request handlers that extend it. Subclasses
 * call getWebPageOrCache or getWebCache, which return a live entry or fetch through
 * HttpRequestHelper and store the result. The map and the cleaner executor are static, so every
 * instance shares them. Each construction or start adds a task that drops expired entries every
 * five seconds, and stop flushes the disk cache and shuts the executor down.
 */
package com.teltetix.androidaiurjsproxy.http.callback;

import android.net.http.HttpResponseCache;
import android.util.Log;

import com.teltetix.androidaiurjsproxy.http.helper.HttpRequestHelper;
import com.teltetix.androidaiurjsproxy.http.helper.HttpResult;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HttpCachedCallback implements HttpServerRequestCallback {


    private static final HttpRequestHelper requester = new HttpRequestHelper();
    /**
     * Request threads read this map while the cleaner task removes from it, and a concurrent map
     * allows both at once.
     */
    private static Map<String, CachedObject> cached = new ConcurrentHashMap<>();

    /**
     * Null until the first scheduleCleaner call and again after shutdownCleaner; one single-thread
     * pool runs every cleaner task.
     */
    private static ScheduledExecutorService executor;

    private static final String TAG = "HttpCachedCallback ";

    public HttpCachedCallback(File cacheDirectory) {
        installCache(cacheDirectory);
        scheduleCleaner();
    }

    /**
     * The install goes through reflection, so a missing class or method is caught and logged like
     * any other failure; the cache sits in an "http" subfolder capped at 10 MiB.
     */
    protected void installCache(File cacheDirectory) {
        try {
            File httpCacheDir = new File(cacheDirectory, "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            Log.e(TAG, "HTTP response cache installation failed:" + httpResponseCacheNotAvailable);
        }
    }

    public void start() {
        scheduleCleaner();
    }

    public void stop() {
        // getInstalled returns null when installCache failed, and the flush is then skipped.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
        shutdownCleaner();
    }

    protected HttpResult httpRequestPage(String method, String url, String body, String contentType, String properties) {
        Map<String, String> options = new HashMap<>();
        options.put("url",url);
        options.put("method",method);
        options.put("body",body);
        options.put("contentType",contentType);
        options.put("properties",properties);
        return requester.request(options);

    }

    /**
     * Stores only when all three arguments are non-null and the expiry parses to a non-zero
     * integer: "60" keeps the page for 60 seconds; "0" or "abc" stores nothing, because a failed
     * parse leaves 0 for the finally block; "-5" becomes the 30-second default inside
     * CachedObject. A put under an existing key replaces the entry and restarts its timer.
     */
    protected void cacheWebPage(String url, String webpage, String expiredInSeconds) {
        if (webpage != null && url != null && expiredInSeconds != null) {
            int expiredInSecond = 0;
            try {
                if (expiredInSeconds != null)
                    expiredInSecond = Integer.valueOf(expiredInSeconds);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot convert expired time to number. Expired: " + expiredInSeconds);
            } finally {
                if (expiredInSecond != 0)
                    cached.put(url, new CachedObject(webpage, new Date().getTime(), expiredInSecond));
            }
        }
    }

    /**
     * Same rules as the three-argument form, but the entry also keeps the response headers.
     */
    protected void cacheWebPage(String url, String webpage, String expiredInSeconds, Map<String, List<String>> headers) {
        if (webpage != null && url != null && expiredInSeconds != null) {
            int expiredInSecond = 0;
            try {
                if (expiredInSeconds != null)
                    expiredInSecond = Integer.valueOf(expiredInSeconds);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot convert expired time to number. Expired: " + expiredInSeconds);
            } finally {
                if (expiredInSecond != 0)
                    cached.put(url, new CachedObject(webpage, new Date().getTime(), expiredInSecond, headers));
            }
        }
    }


    /**
     * Returns null when url is null or when the fetch yields no data, and a failed fetch is not
     * cached.
     */
    protected String getWebPageOrCache(final String method, final String url, final String body, final String contentType, final String requestCacheExpiredTimeInSeconds, final String properties) {
        String webpage = null;
        if (url != null) {
            // What is sent picks the answer, so it is part of the key, not the URL alone.
            String key = url + "\n" + properties + "\n" + body;
            // A null properties or body appears in the key as the text "null", so a bodyless call
            // with no properties is keyed as url + "\nnull\nnull".
            CachedObject obj = cached.get(key);
            if (obj != null && !obj.isExpired()) {
                webpage = obj.getContent();
            } else {
                HttpResult httpResut = httpRequestPage(method, url, body, contentType, properties);
                if (httpResut != null) {
                    if (httpResut.getData() != null) {
                        webpage = httpResut.getData();
                        cacheWebPage(key, webpage, requestCacheExpiredTimeInSeconds);
                    }
                }
            }
        }
        return webpage;
    }

    @Override
    public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {

    }

    /**
     * Keyed by the URL alone, so every body or properties value for one URL shares one entry.
     */
    protected CachedObject getWebCache(final String method, final String url, final String body, final String contentType, final String requestCacheExpiredTimeInSeconds, final String properties) {

        CachedObject webCache = null;
        if (url != null) {

            webCache = cached.get(url);
            // An expired entry that is still in the map counts as a miss, because the cleaner runs
            // only every five seconds.
            if (webCache != null && webCache.isExpired())
                webCache = null;
            if (webCache == null) {
                HttpResult httpResult = httpRequestPage(method, url, body, contentType, properties);
                if (httpResult != null && httpResult.getData() != null) {
                    Map<String, List<String>> headers = httpResult.getHeaders();
                    cacheWebPage(url, httpResult.getData(), requestCacheExpiredTimeInSeconds, headers);

                    // The caller gets a new object rather than the stored one; with createTime 0
                    // and zero lifetime, its isExpired reports true, so it is only good for
                    // reading content and headers.
                    webCache = new CachedObject(httpResult.getData(), 0, 0, headers);
                }
            }
        }

        return webCache;
    }

    /**
     * Each call adds another task that starts at once and repeats every five seconds on the shared
     * executor.
     */
    private void scheduleCleaner() {
        if (executor == null)
            executor = Executors.newScheduledThreadPool(1);

        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The concurrent map's iterator tolerates puts and removes made meanwhile, and
                // iterator.remove deletes the entry from the map itself.
                Iterator<String> iterator = cached.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    CachedObject obj = cached.get(key);
                    if (obj.isExpired()) {
                        iterator.remove();

                        Log.d(TAG, "obj is expired for key: " + key);
                    }
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Nulling the field lets a later start create a fresh executor, since a shut-down executor
     * rejects new tasks.
     */
    private void shutdownCleaner() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }


    /**
     * Holds one fetched page with its creation time in milliseconds and its lifetime in seconds.
     */
    protected class CachedObject {
        private String content;
        private long createTime;
        private int expiredInSeconds;
        private final int TIMEOUT_CACHED_IN_SECONDS = 30;
        private Map<String, List<String>> mHeaders;

        public CachedObject(String content, long createTime, int expiredInSeconds) {
            this.content = content;
            this.createTime = createTime;
            this.expiredInSeconds = expiredInSeconds < 0 ? TIMEOUT_CACHED_IN_SECONDS : expiredInSeconds;
        }

        public CachedObject(String content, long createTime, int expiredInSeconds, Map<String, List<String>> headers) {
            this.content = content;
            this.createTime = createTime;
            this.expiredInSeconds = expiredInSeconds < 0 ? TIMEOUT_CACHED_IN_SECONDS : expiredInSeconds;
            this.mHeaders = headers;
        }

        public String getContent() {
            return content;
        }

        public Map<String, List<String>> getmHeaders() {
            return mHeaders;
        }

        public boolean isExpired() {
            // 1000L makes the product long, so large second counts do not overflow int. With
            // createTime 1,000,000 and 60 seconds, the entry expires once the clock passes
            // 1,060,000 ms, and at exactly that instant it is still live.
            long validTime = createTime + expiredInSeconds * 1000L;
            return new Date().getTime() - validTime > 0;
        }
    }
}
