package com.teltetix.quattropod;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.quattropod.screencast.ScreenCastService;
import com.teltetix.standin.ReceiverStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the tests and the start: the discovery setting, the overlay
 * permission, and a main looper that runs while the receivers answer in real time.
 */
public final class AppHarness {

    private AppHarness() {
    }

    /**
     * Points the app's discovery at the given receiver stand-ins on this machine.
     */
    public static void useReceivers(ReceiverStandIn... receivers) {
        StringBuilder entries = new StringBuilder();
        for (ReceiverStandIn receiver : receivers) {
            if (entries.length() > 0) {
                entries.append(',');
            }
            entries.append(receiver.discoveryEntry());
        }
        useDiscoveryAddress(entries.toString());
    }

    public static void useDiscoveryAddress(String setting) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_discovery_address", setting).commit();
    }

    /**
     * Idles the main looper, advancing its clock, until the condition holds or the real time runs
     * out.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Starts MainActivity as the launcher does, in a fresh process: no shared SDK is left from an
     * earlier test.
     */
    public static ActivityController<MainActivity> startMainActivity(boolean overlayGranted) {
        ShadowSettings.setCanDrawOverlays(overlayGranted);
        ReflectionHelpers.setStaticField(EzCastSdk.class, "sharedSdk", null);
        // No ScreenCastService runs yet, so MainActivity's bind (without BIND_AUTO_CREATE) connects to nothing.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), ScreenCastService.class));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
