package com.teltetix.androidaiurjsproxy.http.helper;

import java.util.List;
import java.util.Map;

/**
 * The body and the response headers of one request made by HttpRequestHelper.
 */
public interface HttpResult {
    String getData();

    Map<String, List<String>> getHeaders();
}
