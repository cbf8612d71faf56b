/*
 * Runs one timed device search and hands back what it found. start builds a collector with a
 * finder and a filter, listens to it itself, and posts a timeout on the main looper. Added and
 * removed items update a list until that timeout fires, releases the collector and passes the list
 * to the listener. cancel only holds back the next delivery; the search still runs until its
 * timeout.
 */
package com.teltetix.quattropod.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.device.devicecollector.DeviceItemCollector;
import com.teltetix.device.devicecollector.DeviceItemResultListener;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.device.QuattroDeviceResultManager;
import com.teltetix.quattropod.device.filter.QuattroDeviceFilter;

import java.util.ArrayList;

public class DevicesGetWithinTime implements DeviceItemResultListener {

    /**
     * In milliseconds; setTimeout replaces it for searches started afterwards.
     */
    private static final int DEFAULT_TIMEOUT = 1500;
    private DeviceItemCollector deviceItemCollector;
    private DeviceGetListener listener = null;
    private ArrayList<DeviceItem> deviceItems = new ArrayList<>();
    private Handler uiThreadHanlder = new Handler(Looper.getMainLooper());
    /**
     * Set by cancel and cleared only when a timeout fires, so it holds back exactly one delivery.
     */
    private boolean cancel = false;
    private TimeoutSearchRunnable timeoutSearchRunnable;
    private int timeOut = DEFAULT_TIMEOUT;

    public void setListener(DeviceGetListener listener) {
        this.listener = listener;
    }

    public void start(Context context) {
        // A search still running ends here, so its collector does not go on unreleased.
        if (deviceItemCollector != null) {
            // The old timeout is dropped first, or it would later release the new collector and
            // report the new list early.
            uiThreadHanlder.removeCallbacks(timeoutSearchRunnable);
            release();
        }
        // Each search reports a list of its own, so an earlier report is left as it was.
        deviceItems = new ArrayList<>();
        deviceItemCollector = new DeviceItemCollector(context);
        deviceItemCollector.addFinder(new QuattroDeviceResultManager());
        deviceItemCollector.addFilter(new QuattroDeviceFilter());
        deviceItemCollector.setListener(this);
        deviceItemCollector.start();
        // timeOut is read now, so setTimeout called after start does not change this search.
        searchTimeOut();
    }

    public void cancel(){
        cancel = true;
    }

    private void searchTimeOut() {
        timeoutSearchRunnable = new TimeoutSearchRunnable();
        uiThreadHanlder.postDelayed(timeoutSearchRunnable, timeOut);
    }

    public void setTimeout(int ms) {
        timeOut = ms;
    }

    public void release(){
        // Needs a collector created by start; afterwards the field stays null until the next
        // start.
        deviceItemCollector.stop();
        deviceItemCollector.release();
        deviceItemCollector = null;
    }

    @Override
    public void onDeviceAdded(DeviceItem deviceItem) {
        // Duplicates are judged by the item's equals, so an item reported twice is kept once.
        if (!deviceItems.contains(deviceItem)) {
            deviceItems.add(deviceItem);
        }
    }

    @Override
    public void onDeviceRemoved(DeviceItem deviceItem) {
        if (deviceItems.contains(deviceItem)) {
            deviceItems.remove(deviceItem);
        }
    }

    private class TimeoutSearchRunnable implements Runnable {
        @Override
        public void run() {
            release();
            if(null!=listener && !cancel){
                // This search's own list is passed, not a copy.
                listener.result(deviceItems);
            }
            cancel = false;
        }
    }

    public interface DeviceGetListener {

        void result(ArrayList<DeviceItem> deviceItems);

    }

}
