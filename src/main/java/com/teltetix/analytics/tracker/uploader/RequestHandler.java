package com.teltetix.analytics.tracker.uploader;

/**
 * What an Uploader is handed with a log body; LogUploader needs nothing from it.
 */
public interface RequestHandler {
}
