/*
 * Calls the static helpers in AppUtils, DimensionUtils and NetworkUtils, and CounterTimeFormatter,
 * under an xhdpi Robolectric configuration, and checks fixed results. CounterTimeFormatter's
 * constructor takes a total duration in milliseconds that sets the format for later calls. A total
 * under ten minutes gives m:ss and exactly ten minutes gives mm:ss. A total of an hour or more
 * gives h:mm:ss, even for short times.
 */
package com.teltetix.androidaiurjsproxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * AppUtils, CounterTimeFormatter, DimensionUtils and NetworkUtils give what their comments say.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UtilsTest {

    @Test
    public void giveTheirDocumentedResults() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0", AppUtils.getAppVersion(context));
        assertEquals("com.teltetix.quattropod", AppUtils.getAppId(context));
        assertEquals("android", AppUtils.getAppOs());

        CounterTimeFormatter minutes = new CounterTimeFormatter(65000);
        // 65000 ms is 1 min 5 s, written "1:05".
        assertEquals("1:05", minutes.leastTimeHHMMSS(65000));
        assertEquals("0:05", minutes.getTime(5000));
        assertEquals("01:05", new CounterTimeFormatter(10 * 60000).getTime(65000));
        assertEquals("1:02:03", new CounterTimeFormatter(3723000).getTime(3723000));
        // A total of 3723000 ms (1 h 2 min 3 s) selects the hour format, so 5000 ms comes out as
        // 0:00:05.
        assertEquals("0:00:05", new CounterTimeFormatter(3723000).getTime(5000));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // convertToDip multiplies by the display density and truncates to int; xhdpi density is 2,
        // so 10 becomes 20.
        assertEquals((int) (10 * metrics.density), DimensionUtils.convertToDip(activity, 10));
        assertEquals(new Rect(0, 0, metrics.widthPixels, metrics.heightPixels), DimensionUtils.getScreenRect(activity));
        // dx 3 and dy 4 give a distance of exactly 5, since 9 + 16 = 25.
        assertEquals(5.0, DimensionUtils.distance(new Point(1, 1), new Point(4, 5)), 0.0);

        assertTrue(NetworkUtils.isNetworkAvailable(context));
        // Robolectric reports a connected network by default; clearing the active network info
        // makes the check false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(context));
    }
}
