/*
 * Answers a HEAD probe for a target URL and reports only the redirect target. onRequest runs the
 * upstream HEAD request, which copies the upstream headers onto the outgoing response when the
 * status is 3xx. A Location header that is then present turns into a 200 reply whose content type
 * carries it as JSON. Without a Location the client gets 400, and an exception in onRequest gives
 * 402.
 */
package com.teltetix.androidaiurjsproxy.http.callback;

import android.util.Log;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHeadCallback implements HttpServerRequestCallback {

    private final String TAG = "HttpHeadCallback";

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            response.getHeaders().add("Access-Control-Allow-Origin", "*");
            // Lets browser scripts read the Location header across origins.
            response.getHeaders().add("Access-Control-Expose-Headers", "Location");
            Multimap parameters = request.getQuery();
            httpHeadRequest(parameters.getString("url"), parameters.getString("am_properties"), parameters.getString("am_redirect"), response);

            // Only the header copy in httpHeadRequest sets Location, so its presence means the
            // upstream answered with a redirect.
            if (response.getHeaders().get("Location") != null) {
                response.code(200);
                String contentType = response.getHeaders().get("content-type");
                JSONObject customizedHeader = new JSONObject();
                customizedHeader.put("Location", response.getHeaders().get("Location"));
                // The result is the upstream content type followed by ";am_headers:" and a JSON
                // object whose single key is Location; when no content-type header is present, the
                // prefix is the text "null".
                response.setContentType(contentType + ";am_headers:" + customizedHeader.toString());
                response.end();
            } else {
                response.code(400);
                response.end();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            response.code(402);
            response.end();
        }
    }

    /**
     * Every failure is logged and swallowed, which leaves the response headers untouched, so the
     * caller falls through to 400.
     */
    protected void httpHeadRequest(final String url, final String properties, String isRedirect, AsyncHttpServerResponse response) {
        HttpURLConnection connection = null;
        try {
            connection = ((HttpURLConnection) new URL(url).openConnection());

            // new Boolean(String) is true only for "true" in any letter case, so any other
            // am_redirect value, such as "false" or "no", turns following off. Without the
            // parameter, the connection keeps its default.
            Boolean redirect = true;
            if (isRedirect != null) {
                redirect = new Boolean(isRedirect);
            }
            if (!redirect) {
                connection.setInstanceFollowRedirects(redirect);
            }

            connection.setRequestMethod("HEAD");
            // Asks for an unencoded response; a matching key in properties replaces this header,
            // because setRequestProperty overwrites.
            connection.addRequestProperty("Accept-Encoding", "identity");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(25000);

            // am_properties must be a JSON object whose values become request headers; bad JSON is
            // logged, and the request goes on without them.
            if (properties != null) {
                try {
                    JSONObject json = new JSONObject(properties);
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = json.getString(key);
                        connection.setRequestProperty(key, value);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "cannot decode json string: " + properties + " with exception: " + e.getMessage());
                }
            }

            // getResponseCode sends the request, and a timeout or connection error throws into the
            // catch blocks.
            int status = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            Log.d(TAG, "status: " + status);

            // Copies headers only for statuses 300 to 399; when redirects are followed, the final
            // status is a 3xx only if the connection did not follow that redirect.
            if ((HttpURLConnection.HTTP_MULT_CHOICE <= status) && (status < HttpURLConnection.HTTP_BAD_REQUEST)) {
                response.getHeaders().addAll(nonNullKeyHeaders(headers));
            }
        } catch (IOException e){
            Log.e(TAG, "HEAD request failed: " + url, e);
        } catch (Exception e) {
            Log.e(TAG, "HEAD request failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    /**
     * HttpURLConnection reports the status line under a null key, and dropping that key keeps a
     * null header name out of addAll.
     */
    private Map<String, List<String>> nonNullKeyHeaders(Map<String, List<String>> headers) {
        Map<String, List<String>> nonNullKeyHeaders = new HashMap<>();
        if (headers != null) {
            Iterator<String> iter = headers.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key != null) {
                    List<String> values = headers.get(key);
                    nonNullKeyHeaders.put(key, values);
                }

            }

        }
        return nonNullKeyHeaders;
    }

}
