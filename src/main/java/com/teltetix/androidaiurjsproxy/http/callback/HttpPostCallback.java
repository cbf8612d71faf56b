/*
 * Serves proxied POST calls. It rebuilds the incoming body as a string, either JSON text or a
 * re-encoded form, then gets the answer for that url, body and am_properties from
 * getWebPageOrCache, which uses the shared cache or a fresh request, and sends it as plain text. A
 * missing url or an empty result gives 400, and any exception gives 402.
 */
package com.teltetix.androidaiurjsproxy.http.callback;

import android.util.Log;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class HttpPostCallback extends HttpCachedCallback {
    private static final String TAG = "HttpPostCallback";

    public HttpPostCallback(File cacheDirectory) {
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
                    String body = null;
                    // Only JSON and form-urlencoded bodies are forwarded; any other content type
                    // leaves body null.
                    if (request.getBody() != null) {
                        if (request.getBody().getContentType() != null && request.getBody().getContentType().contains("application/json")) {
                            // The cast assumes the server parsed the JSON content type into a
                            // JSONObjectBody; any other body class throws and ends in the 402
                            // branch.
                            JSONObjectBody jsonBody = ((JSONObjectBody) request.getBody());
                            if (jsonBody.get() != null) {
                                JSONObject jsonObj = jsonBody.get();
                                body = jsonObj.toString();
                            }
                        } else if (request.getBody().getContentType() != null && request.getBody().getContentType().contains("form-urlencoded")) {
                            // The same assumption holds here for a UrlEncodedFormBody.
                            UrlEncodedFormBody urlEncodedFormBody = (UrlEncodedFormBody) request.getBody();
                            Multimap urlMap = urlEncodedFormBody.get();
                            Iterator<String> iter = urlMap.keySet().iterator();
                            StringBuilder sb = new StringBuilder();
                            while(iter.hasNext()) {
                                String key = iter.next();
                                String value = urlMap.getString(key);
                                // Pairs with a null or empty key or value are dropped; for
                                // example, a="1 2" and b="" give "a=1+2&" here, since URLEncoder
                                // turns spaces into plus signs.
                                if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                                    sb.append(URLEncoder.encode(key, "UTF-8"));
                                    sb.append("=");
                                    sb.append(URLEncoder.encode(value, "UTF-8"));
                                    sb.append("&");
                                }
                            }
                            if (sb.length() > 0) {
                                // Cuts the trailing ampersand, so "a=1+2&" becomes "a=1+2"; if
                                // every pair was dropped, body stays null.
                                body = sb.substring(0, sb.length() - 1);
                            }
                        }
                    }

                    // The body is part of the cache key, so the same URL with different bodies
                    // gets separate entries.
                    String webpage = getWebPageOrCache(request.getMethod(),
                            parameters.getString("url"),
                            body,
                            request.getBody().getContentType(),
                            parameters.getString("am_cached_expired"),
                            parameters.getString("am_properties"));

                    if (webpage != null) {
                        Date date = new Date();
                        Log.d(TAG, "Date:" + date + " time: " + date.getTime());

                        response.setContentType("text/plain");
                        response.send("text/plain", webpage);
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
            Log.e(TAG, "Failed to process request with error: " + e.getMessage());
            response.code(402);
            response.end();
        }
    }
}
