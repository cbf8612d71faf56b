/*
 * Checks that LogUploader logs the body under the tag "LogUploader", prefixed by "uploadLog:" and
 * a newline, as captured by Robolectric's ShadowLog.
 */
package com.teltetix.analytics.tracker.uploader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    @Test
    public void logsTheBodyItIsGiven() {
        Uploader uploader = new LogUploader();
        // The second argument may be null here.
        uploader.uploadLog("{\"event\":\"start\"}", null);
        assertEquals("uploadLog:\n{\"event\":\"start\"}", ShadowLog.getLogsForTag("LogUploader").get(0).msg);
    }
}
