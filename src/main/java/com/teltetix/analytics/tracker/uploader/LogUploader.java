/*
 * Logs each JSON body it is given under the LogUploader tag, and leaves the request handler
 * unused.
 */
package com.teltetix.analytics.tracker.uploader;

import com.teltetix.utils.Log;

public class LogUploader implements Uploader {
    @Override
    public void uploadLog(String jsonBody, RequestHandler requestHandler) {
        Log.d("LogUploader", "uploadLog:\n"+jsonBody);
    }
}
