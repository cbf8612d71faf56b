package com.teltetix.androidaiurjsproxy.http.helper;

/**
 * Receives the result of an asynchronous HttpRequestHelper request, on its worker thread; the
 * result is null when the request failed.
 */
public interface HttpRequestCallable {
    void callback(HttpResult result);
}
