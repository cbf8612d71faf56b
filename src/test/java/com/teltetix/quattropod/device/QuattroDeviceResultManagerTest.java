/*
 * Builds discovery the way DevicesGetWithinTime does: an EzCastSdk initialised with
 * EZCastSDKDeviceInfoFilter feeds QuattroDeviceResultManager, whose results pass
 * QuattroDeviceFilter in a DeviceItemCollector. Two local receivers answer, a Quattro one and one
 * of family "pro". A second listener on the SDK's finder records every name that answered, so the
 * collector's output can be compared with it. The test checks that only the Quattro receiver is
 * added and that it is removed once it stops answering.
 */
package com.teltetix.quattropod.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.device.devicecollector.DeviceItemCollector;
import com.teltetix.device.devicecollector.DeviceItemResultListener;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.AppHarness;
import com.teltetix.quattropod.EZCastSDKDeviceInfoFilter;
import com.teltetix.quattropod.device.filter.QuattroDeviceFilter;
import com.teltetix.standin.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Discovery joined as DevicesGetWithinTime joins it: the SDK's finder through
 * QuattroDeviceResultManager and QuattroDeviceFilter in a DeviceItemCollector.
 */
@RunWith(RobolectricTestRunner.class)
public class QuattroDeviceResultManagerTest {
    /**
     * No family is set, so this receiver keeps its default family; the other is set to "pro".
     */
    private final ReceiverStandIn quattro = new ReceiverStandIn("Quattro-A", "1.2.3");
    private final ReceiverStandIn other = new ReceiverStandIn("Other-B", "9.9").family("pro");
    private DeviceItemCollector collector;

    /**
     * The collector is stopped and then released, and only when the test got as far as creating
     * it.
     */
    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
            collector.release();
        }
        quattro.stop();
        other.stop();
    }

    @Test
    public void listsOnlyQuattroAndDropsOneThatStopsAnswering() throws Exception {
        quattro.start();
        other.start();
        AppHarness.useReceivers(quattro, other);
        EzCastSdk sdk = new EzCastSdk(RuntimeEnvironment.getApplication(), "key", "secret");
        // Initialisation failure fails the test through an AssertionError thrown from the
        // callback.
        sdk.init(new EzCastSdk.InitializationListener() {
            public void onInitialized(EzCastSdk sdk) {
            }

            public void onInitializationFailed(Exception e) {
                throw new AssertionError(e);
            }
        }, new EZCastSDKDeviceInfoFilter());

        // Copy-on-write lists, so the waits can read them while discovery callbacks add to them.
        final List<String> answered = new CopyOnWriteArrayList<>();
        sdk.getDeviceFinder().addListener(new DeviceFinder.Listener() {
            public void onDeviceAdded(DeviceFinder f, DeviceInfo d) {
                answered.add(d.getName());
            }

            public void onDeviceRemoved(DeviceFinder f, DeviceInfo d) {
            }
        });
        final List<String> listed = new CopyOnWriteArrayList<>();
        collector = new DeviceItemCollector(RuntimeEnvironment.getApplication());
        collector.addFinder(new QuattroDeviceResultManager());
        collector.addFilter(new QuattroDeviceFilter());
        collector.setListener(new DeviceItemResultListener() {
            public void onDeviceAdded(DeviceItem item) {
                listed.add("+" + item.getDeviceName() + " " + item.getIpAddress() + " " + item.getVersion());
            }

            public void onDeviceRemoved(DeviceItem item) {
                listed.add("-" + item.getDeviceName());
            }
        });
        collector.start();

        // Both names answering at the finder level while only Quattro-A is listed shows the
        // filter, not discovery, left Other-B out.
        assertTrue(AppHarness.waitFor(() -> answered.containsAll(Arrays.asList("Quattro-A", "Other-B")), 3000));
        assertEquals(Arrays.asList("+Quattro-A 127.0.0.1 1.2.3"), listed);

        quattro.stop();
        // Within 5 s of the receiver stopping, the collector reports exactly one more event, its
        // removal.
        assertTrue(AppHarness.waitFor(() -> listed.size() == 2, 5000));
        assertEquals("-Quattro-A", listed.get(1));
    }
}
