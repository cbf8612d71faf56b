package com.teltetix.analytics.tracker.uploader;

/**
 * Sends a tracker's log body somewhere; the handler is the one the tracker passes along.
 */
public interface Uploader {
    void uploadLog(String jsonBody, RequestHandler requestHandler);
}
