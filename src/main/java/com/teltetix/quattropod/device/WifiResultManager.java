/*
 * Turns repeated Wi-Fi scans into added and removed device events. The constructor registers a
 * broadcast receiver for scan results. start begins a scan, and each result broadcast compares the
 * scan list with the stored results, keyed by BSSID, then schedules the next scan five seconds
 * later while the loop flag is set. stop ends that loop and forgets stored results; release
 * unregisters the receiver.
 */
package com.teltetix.quattropod.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.teltetix.device.devicecollector.DeviceItemResultListener;
import com.teltetix.device.devicecollector.ResultManager;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.device.item.ScanResultDeviceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiResultManager implements ResultManager {

    private static final int reScanDelay = 5000;
    /**
     * Results already reported as added, keyed by BSSID.
     */
    private Map<String, ScanResult> scanResultMap = new HashMap<>();
    private DeviceItemResultListener listener;
    private Context context;
    private WifiScanResultReceiver wifiScanResultReceiver = new WifiScanResultReceiver();
    private boolean loop = false;

    public WifiResultManager(Context context) {
        this.context = context;
        // Registration happens at construction, so result broadcasts reach compareList even before
        // start; release undoes it.
        registerWifiResultReceiver();
    }

    @Override
    public void start() {
        setLoop(true);
        startWifiScan();
    }

    @Override
    public void stop() {
        setLoop(false);
        // A delayed scan that is already posted still runs, but with loop false its broadcast
        // schedules no further scan.
        scanResultMap.clear();
    }

    @Override
    public void release() {
        unregisterWifiResultReceiver();
        scanResultMap.clear();
    }

    @Override
    public void setListener(DeviceItemResultListener listener) {
        this.listener = listener;
    }

    private void setLoop(boolean loop) {
        this.loop = loop;
    }

    private void compareList() {
        // Removals go first, so the map holds only surviving BSSIDs when new ones are checked.
        // Example: stored A and B, scan shows B and C; A is reported removed, B is kept as stored,
        // and C is added if its SSID is accepted.
        List<ScanResult> list = getScanResults();
        checkLostScanResultAndRemove(list);
        checkNewScanResultAndAdd(list);
    }

    private void checkNewScanResultAndAdd(List<ScanResult> list) {
        for (ScanResult scanResult : list) {
            // Results whose SSID fails the accept pattern are never stored, so they never produce
            // a removal either.
            if (!scanResultMap.containsKey(scanResult.BSSID) && BlockedSSIDHelper.isAcceptedSSID(scanResult.SSID)) {
                scanResultMap.put(scanResult.BSSID, scanResult);
                DeviceItem deviceItem = new ScanResultDeviceItem(scanResult);
                listener.onDeviceAdded(deviceItem);
            }
        }
    }

    private void checkLostScanResultAndRemove(List<ScanResult> list) {

        List<String> tempList = new ArrayList<>();
        Map<String, ScanResult> tempMap = new HashMap<>();
        for (ScanResult scanResult : list) {
            tempList.add(scanResult.BSSID);
        }
        for (Map.Entry<String, ScanResult> entry : scanResultMap.entrySet()) {
            if (!tempList.contains(entry.getKey())) {
                DeviceItem deviceItem = new ScanResultDeviceItem(entry.getValue());
                // The removal carries the stored ScanResult, the same one that was sent with the
                // add.
                listener.onDeviceRemoved(deviceItem);
            } else {
                tempMap.put(entry.getKey(), entry.getValue());
            }
        }
        // Kept entries go into a new map that replaces the old one, so the map is not changed
        // while it is iterated.
        scanResultMap = tempMap;
    }

    private List<ScanResult> getScanResults() {
        List<ScanResult> list;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                // A disabled radio, a missing service or a null list all read as no results, so
                // every stored entry is then reported removed.
                list = new ArrayList<ScanResult>();
            } else {
                list = wifiManager.getScanResults();
                if (list == null) {
                    list = new ArrayList<ScanResult>();
                }
            }
        } else {
            list = new ArrayList<ScanResult>();
        }
        return list;
    }

    private void registerWifiResultReceiver() {
        context.registerReceiver(wifiScanResultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void unregisterWifiResultReceiver() {
        context.unregisterReceiver(wifiScanResultReceiver);
    }

    private void delayWifiScanLoop(int delay) {
        // Bound to the thread that runs onReceive, which for a receiver registered without a
        // handler is the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startWifiScan();
            }
        }, delay);
    }

    private void startWifiScan() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.startScan();
        }
    }

    private class WifiScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                compareList();
                if (loop) {
                    delayWifiScanLoop(reScanDelay);
                }
            }
        }
    }
}
