/*
 * Classifies device and network names by regular expressions: isBlockedDevice flags names that
 * match the block list, and isAcceptedSSID passes SSIDs that match the accept list after one pair
 * of surrounding quotes is stripped.
 */
package com.teltetix.quattropod.device;

import android.support.annotation.NonNull;

public class BlockedSSIDHelper {
    private static final String QUOTED_SSID = "\".*\"";
    private static final String[] BLOCKED_DEVICE_LIST = {"(.+)-.{6}(-.+)?$", "anycast.*", "jyd-.{6}", "wecast.*", ".{6}", "[a-z].*-[0-9]{6}-.*", "[a-z].*-[0-9]{6}"};
    private static final String[] ACCEPT_SSID_LIST = {"^.*[-_#][A-Fa-f0-9]{8}$"};

    public static boolean isBlockedDevice(String dongleName) {
        if (dongleName != null) {
            // Names are lowercased first, and each pattern must match the whole name; for example,
            // any six-character name is caught by one pattern.
            dongleName = dongleName.toLowerCase();
            for (String ssiddeny : BLOCKED_DEVICE_LIST) {
                if (dongleName.matches(ssiddeny)) {
                    return true;
                }
            }
        } else {
            // a device without a name is treated as blocked
            return true;
        }

        return false;
    }

    public static boolean isAcceptedSSID(String ssid){
        boolean ret = false;

        // For example, a quoted SSID ending in _1a2b3c4d loses its quotes and then matches the
        // accept pattern.
        ssid = escapeQuote(ssid);
        for (String ssidaccept : ACCEPT_SSID_LIST) {
            if (ssid.toLowerCase().matches(ssidaccept)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    @NonNull
    private static String escapeQuote(String ssid) {
        if (ssid.matches(QUOTED_SSID)){
            ssid = ssid.substring(1,ssid.length()-1);
        }
        return ssid;
    }
}
