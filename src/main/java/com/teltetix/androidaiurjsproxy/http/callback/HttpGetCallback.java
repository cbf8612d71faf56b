/*
 * Serves proxied GET calls: the query carries the target url, a cache lifetime (am_cached_expired)
 * and request properties (am_properties), and getWebCache supplies the page from the shared cache
 * or from a fresh fetch.
 */
package com.teltetix.androidaiurjsproxy.http.callback;

import android.util.Log;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.util.Date;

public class HttpGetCallback extends HttpCachedCallback {
    private static final String TAG = "HttpPostCallback";

    public HttpGetCallback(File cacheDirectory) {
        super(cacheDirectory);
    }

    @Override
    public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        try {
            response.getHeaders().add("Access-Control-Allow-Origin", "*");
            Multimap parameters = request.getQuery();
            // With no query at all, nothing is written to the response here.
            if (parameters != null) {
                if (parameters.getString("url") != null) {
                    // No body is forwarded, but the content type is still read from the request
                    // body, and an exception there ends in the 402 branch.
                    CachedObject webCache = getWebCache(request.getMethod(),
                            parameters.getString("url"),
                            null,
                            request.getBody().getContentType(),
                            parameters.getString("am_cached_expired"),
                            parameters.getString("am_properties"));

                    if (webCache != null) {
                        Date date = new Date();
                        Log.d(TAG, "Date:" + date + " time: " + date.getTime());
                        response.setContentType("text/plain");
                        response.send(webCache.getContent());
                    } else {
                        response.code(400);
                        response.end();
                    }
                } else {
                    response.code(400);
                    response.end();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to process request with error: " + e.getMessage(), e);
            response.code(402);
            response.end();
        }
    }
}
