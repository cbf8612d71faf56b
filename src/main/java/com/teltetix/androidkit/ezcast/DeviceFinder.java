package com.teltetix.androidkit.ezcast;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.falcon.Falcon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports receivers as they start and stop answering discovery. Listeners are called on the main
 * thread.
 */
public class DeviceFinder implements Falcon.SearchListener {
    /**
     * A receiver not heard for this many search rounds (3 s) is reported removed. Rounds are
     * counted rather than clock time; the search thread paces them in real time.
     */
    private static final int MISSED_ROUNDS = 3000 / Falcon.SEARCH_PERIOD;

    public interface Listener {
        void onDeviceAdded(DeviceFinder deviceFinder, DeviceInfo device);

        void onDeviceRemoved(DeviceFinder deviceFinder, DeviceInfo device);
    }

    private final Falcon falcon;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receivers found in this search, by "address:port", with the round each was last heard in.
     */
    private final HashMap<String, DeviceInfo> devices = new HashMap<>();
    private final HashMap<String, Integer> lastHeard = new HashMap<>();
    private int round = 0;

    DeviceFinder(Falcon falcon) {
        this.falcon = falcon;
    }

    /**
     * Searches until stop(); does nothing while already searching.
     */
    public void search() {
        falcon.search(this);
    }

    /**
     * Ends the search and forgets its receivers without reporting them removed, so the next
     * search reports each one added again.
     */
    public synchronized void stop() {
        falcon.stop();
        devices.clear();
        lastHeard.clear();
        round = 0;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void onProjectorFound(Falcon.ProjectorInfo info) {
        String key = info.getAddress().getHostAddress() + ":" + info.getPort();
        if (!devices.containsKey(key)) {
            DeviceInfo device = new DeviceInfo(info.getName(), info.getAddress(), info.getPort(), info.getParameters());
            devices.put(key, device);
            notifyListeners(device, true);
        }
        lastHeard.put(key, round);
    }

    @Override
    public synchronized void onSearchRound() {
        round++;
        Iterator<Map.Entry<String, DeviceInfo>> iterator = devices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DeviceInfo> entry = iterator.next();
            if (round - lastHeard.get(entry.getKey()) >= MISSED_ROUNDS) {
                iterator.remove();
                lastHeard.remove(entry.getKey());
                notifyListeners(entry.getValue(), false);
            }
        }
    }

    private void notifyListeners(final DeviceInfo device, final boolean added) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    if (added)
                        listener.onDeviceAdded(DeviceFinder.this, device);
                    else
                        listener.onDeviceRemoved(DeviceFinder.this, device);
                }
            }
        });
    }
}
