/*
 * Runs HTTP HEAD, POST and GET requests through HttpURLConnection, either on the calling thread or
 * on a shared pool of five worker threads. The options map selects the method, URL, body and
 * headers, and the map's keys differ by method. Each request is timed and logged, and any failure
 * is logged rather than thrown. The caller gets an HttpResult holding the body and headers, or
 * null when the request fails or yields nothing usable. GET follows redirects in its own loop,
 * while HEAD can turn redirect following off.
 */
package com.teltetix.androidaiurjsproxy.http.helper;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;


public class HttpRequestHelper {
    private final static String TAG = "HttpRequestHelper";
    /**
     * Shared by every asynchronous call, so at most five requests run at once and the rest wait in
     * the pool's queue.
     */
    ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * The callback runs on a pool thread, not the caller's thread, and it may receive null.
     * Passing a null callback still performs the request and discards the result.
     */
    public void request(final Map<String, String> options, final HttpRequestCallable callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                HttpResult result = request(options);
                if (callback != null) {
                    callback.callback(result);
                }
            }
        });
    }

    public HttpResult request(Map<String, String> options) {
        // The method name is matched case-sensitively, so "post" or "PUT" is sent as a GET.
        String method = "GET";
        if (options.get("method") != null) {
            method = options.get("method");
        }
        switch (method) {
            case "HEAD":
                return requestHead(options);
            case "POST":
                return requestPost(options);
            case "GET":
            default:
                return requestGet(options);
        }
    }


    /**
     * Returns a result only for a 3xx status, with no body. Any other status, or any exception,
     * gives null.
     */
    private HttpResult requestHead(Map<String, String> options) {
        HttpURLConnection conn = null;
        HttpResult result = null;
        String url = options.get("url");
        // HEAD reads its headers from "am_properties", while POST and GET read them from
        // "properties".
        String properties = options.get("am_properties");
        String isRedirect = options.get("am_redirect");
        try {
            Date t2 = new Date();
            URL reqURL = new URL(url);
            conn = (HttpURLConnection) reqURL.openConnection();
            // set redirect , default: true
            Boolean redirect = true;
            if (isRedirect != null) {
                // Boolean parsing gives true only for "true" in any letter case, so any other
                // value, such as "yes", turns redirect following off.
                redirect = new Boolean(isRedirect);
            }
            // Following is only ever switched off here. Otherwise the connection keeps its default
            // setting.
            if (!redirect) {
                conn.setInstanceFollowRedirects(redirect);
            }
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(25 * 1000);
            setRequestProperty(conn, properties);
            int status = conn.getResponseCode();
            Date t3 = new Date();
            Log.i(TAG, "[HttpURLConnection] requestHead - " + (t3.getTime() - t2.getTime()) / 1000d
                    + " seconds for url: " + options.get("url"));
            Map<String, List<String>> headers = conn.getHeaderFields();
            Log.d(TAG, "status: " + status);
            if (status >= HttpURLConnection.HTTP_MULT_CHOICE && status < HttpURLConnection.HTTP_BAD_REQUEST) {
                // HttpURLConnection lists the status line under a null key, so the headers are
                // copied without that entry.
                result = new HttpURLConnectionResult(null, nonNullKeyHeaders(headers));
            }
        } catch (IOException e) {
            Log.e(TAG, "HEAD request failed: " + url, e);
        } catch (Exception e) {
            Log.e(TAG, "HEAD request failed: " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private HttpResult requestPost(Map<String, String> options) {
        HttpURLConnection urlConn = null;
        HttpResult result = null;
        try {
            Date t2 = new Date();
            URL reqURL = new URL(options.get("url"));
            urlConn = (HttpURLConnection) reqURL.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("charset", "utf-8");
            urlConn.setConnectTimeout(20 * 1000);
            urlConn.setReadTimeout(25 * 1000);
            urlConn.setDoInput(true);
            setRequestProperty(urlConn, options.get("properties"));

            // Without a "body" option no output stream is opened, and the POST is sent with an
            // empty body.
            if (null != options.get("body")) {
                urlConn.setUseCaches(false);
                urlConn.setDoOutput(true);

                if (options.get("contentType") != null)
                    urlConn.setRequestProperty("Content-Type", options.get("contentType"));

                DataOutputStream writer = new DataOutputStream(urlConn.getOutputStream());
                // The body is always encoded as UTF-8, whatever Content-Type was given.
                writer.write(options.get("body").getBytes("UTF-8"));
                writer.flush();
            }

            // Retrieve the response from the server

            ByteArrayOutputStream data = new ByteArrayOutputStream();

            dump(urlConn.getInputStream(), data);
            // The bytes are decoded with the platform default charset, not with the response's
            // declared charset.
            String response = data.toString();
            Date t3 = new Date();
            Log.i(TAG, "[HttpURLConnection] requestPost - Read stream length: " + response.length() + " - "
                    + (t3.getTime() - t2.getTime()) / 1000d + " seconds for url: " + options.get("url"));
            // An empty response body gives null, even on a successful status.
            if (null != response && response.length() > 0) {
                result = new HttpURLConnectionResult(response, urlConn.getHeaderFields());
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return result;
    }

    private HttpResult requestGet(Map<String, String> options) {
        HttpURLConnection conn = null;
        HttpResult httpResult = null;
        try {
            Date t2 = new Date();
            String location = options.get("url");
            // Counts connections. The loop stops after the fifth even if the status is still 3xx;
            // in that case the last redirect's body and headers are returned.
            int counter = 0;
            int code;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // follow up to 4 redirects manually
            do {
                URL url = new URL(location);
                if (conn != null) {
                    conn.disconnect();
                }
                conn = (HttpURLConnection) url.openConnection();
                setupConnection(options, conn);
                // Only the body of the final hop is kept, so each earlier hop's bytes are
                // discarded here.
                out.reset();
                // Reading the body before the status means an error status makes getInputStream
                // throw. The catch below then logs it and returns null.
                dump(conn.getInputStream(), out);
                code = conn.getResponseCode();
                if (code / 100 == 3) {
                    // If Location is absent, the next pass builds a URL from null. That throws, so
                    // the method returns null.
                    location = conn.getHeaderField("Location");
                }
                counter++;
                if (counter > 4) {
                    break;
                }
            } while (code / 100 == 3);

            String htmlSource = out.toString();

            // The error stream is only read to be logged. It never goes into the result.
            InputStream es = conn.getErrorStream();
            if (null != es) {
                ByteArrayOutputStream error_out = new ByteArrayOutputStream();
                dump(es, error_out);
                String error_result = error_out.toString();
                Log.e(TAG, "[HttpURLConnection] requestGet - Faild:" + error_result);
            }

            Date t3 = new Date();
            Log.i(TAG, "[HttpURLConnection] requestGet - Read stream length: " + htmlSource.length() + " - "
                    + (t3.getTime() - t2.getTime()) / 1000d + " seconds for url: " + options.get("url") + "response code:" + conn.getResponseCode() + ", " + conn.getResponseMessage());

            if (null != htmlSource && htmlSource.length() > 0) {
                httpResult = new HttpURLConnectionResult(htmlSource, conn.getHeaderFields());
            }
        } catch (IOException e) {
            Log.e(TAG, "GET request failed: " + options.get("url"), e);
        } catch (Exception e) {
            Log.e(TAG, "GET request failed: " + options.get("url"), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpResult;
    }

    /**
     * Applied again to each connection in the redirect loop, because request settings must be set
     * before connecting.
     */
    private void setupConnection(Map<String, String> options, HttpURLConnection conn) throws ProtocolException {
        conn.setRequestMethod("GET");
        conn.setRequestProperty("charset", "utf-8");
        conn.setConnectTimeout(20 * 1000);
        conn.setReadTimeout(25 * 1000);
        conn.setDoInput(true);
        conn.setUseCaches(true);
        conn.setInstanceFollowRedirects(true);
        setRequestProperty(conn, options.get("properties"));
    }

    /**
     * Copies in 4096-byte chunks until read returns 0 or -1. Neither stream is closed here, so the
     * caller owns both.
     */
    public static void dump(InputStream is, OutputStream os) throws IOException {
        int rc;
        byte[] buffer = new byte[4096];
        rc = is.read(buffer, 0, buffer.length);
        while (rc > 0) {
            os.write(buffer, 0, rc);
            rc = is.read(buffer, 0, buffer.length);
        }
        os.flush();
    }

    /**
     * Expects a JSON object whose keys are header names, for example {"Accept":"text/html"}.
     * Invalid JSON is logged and no headers are added, but the request still goes ahead.
     */
    private void setRequestProperty(HttpURLConnection conn, String properties) {
        if (null != properties) {
            try {
                JSONObject json = new JSONObject(properties);
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = json.getString(key);
                    conn.setRequestProperty(key, value);
                }
            } catch (JSONException e) {
                Log.e(TAG, "cannot decode json string: " + properties + " with exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns an empty map, not null, when the headers are null.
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

    /**
     * An inner class holding a body, which is null for HEAD, and the header map as given.
     */
    private class HttpURLConnectionResult implements HttpResult {
        private String data;
        private Map<String, List<String>> responseHeaders;

        public HttpURLConnectionResult(String data, Map<String, List<String>> headers) {
            this.data = data;
            this.responseHeaders = headers;
        }

        @Override
        public String getData() {
            return data;
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return responseHeaders;
        }
    }

}
