/*
 * Runs WifiResultManager behind ScanResultFilter in a DeviceItemCollector against the scan results
 * set on the Robolectric WifiManager, driving time with the main looper's fake clock. The first
 * scan happens when the collector starts; rescans come 5 s apart, and a later scan without an
 * access point reports its removal. A second test checks BlockedSSIDHelper's accepted SSID and
 * blocked device rules on fixed names.
 */
package com.teltetix.quattropod.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.teltetix.device.devicecollector.DeviceItemCollector;
import com.teltetix.device.devicecollector.DeviceItemResultListener;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.device.filter.ScanResultFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Quattro access points found by Wi-Fi scan: WifiResultManager behind ScanResultFilter in a
 * DeviceItemCollector. The shadow WifiManager answers each scan with the results set here.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiResultManagerTest {

    /**
     * Only SSID and BSSID are filled; the other ScanResult fields keep their defaults.
     */
    private static ScanResult scan(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }

    @Test
    public void reportsQuattroAccessPointsAndTheirLossOnALaterScan() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ScanResult other = scan("Living-0011AABB", "02:00:00:00:00:02");
        // Of these three access points only the first is reported; the other two are filtered out.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Quattro_0011AABB", "02:00:00:00:00:01"), other,
                scan("Quattro-Room", "02:00:00:00:00:03")));

        List<String> events = new ArrayList<>();
        DeviceItemCollector collector = new DeviceItemCollector(context);
        collector.addFilter(new ScanResultFilter());
        collector.addFinder(new WifiResultManager(context));
        collector.setListener(new DeviceItemResultListener() {
            @Override
            public void onDeviceAdded(DeviceItem item) {
                events.add("+" + item.getDeviceName());
            }

            @Override
            public void onDeviceRemoved(DeviceItem item) {
                events.add("-" + item.getDeviceName());
            }
        });
        collector.start();
        // Runs the work posted by start, which includes the first scan.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("+Quattro_0011AABB"), events);

        // The next scan sees only the non-Quattro access point, so the Quattro one should be
        // reported lost.
        shadowOf(wifi).setScanResults(Arrays.asList(other));
        // At 4900 ms no rescan has happened; 100 ms more reaches 5 s and the rescan reports the
        // removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("no rescan before 5 s", 1, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("+Quattro_0011AABB", "-Quattro_0011AABB"), events);

        // Removes the finder so no rescans stay scheduled after the test.
        collector.clearFinder();
    }

    @Test
    public void ssidPatterns() {
        // Accepted: the name, an underscore or '#', then eight characters as in the sample, with
        // surrounding quotes and lowercase allowed; "Room-12345678" is accepted too.
        assertTrue(BlockedSSIDHelper.isAcceptedSSID("Quattro_0011AABB"));
        assertTrue(BlockedSSIDHelper.isAcceptedSSID("\"Quattro#0011aabb\""));
        assertTrue(BlockedSSIDHelper.isAcceptedSSID("Room-12345678"));
        // Rejected: the same shape with a G at the end, only seven characters after the separator,
        // or no separator.
        assertFalse(BlockedSSIDHelper.isAcceptedSSID("Quattro-0011AABG"));
        assertFalse(BlockedSSIDHelper.isAcceptedSSID("Quattro_0011AAB"));
        assertFalse(BlockedSSIDHelper.isAcceptedSSID("Quattro0011AABB"));

        // Null counts as blocked, as do the names below, while "Meeting Room" is not blocked.
        assertTrue(BlockedSSIDHelper.isBlockedDevice(null));
        assertTrue(BlockedSSIDHelper.isBlockedDevice("AnyCast-Hall"));
        assertTrue(BlockedSSIDHelper.isBlockedDevice("JYD-A1B2C3"));
        assertTrue(BlockedSSIDHelper.isBlockedDevice("Room-A1B2C3"));
        assertTrue(BlockedSSIDHelper.isBlockedDevice("ABCDEF"));
        assertFalse(BlockedSSIDHelper.isBlockedDevice("Meeting Room"));
    }
}
