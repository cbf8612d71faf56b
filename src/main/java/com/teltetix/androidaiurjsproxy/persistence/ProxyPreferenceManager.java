/*
 * Builds the update-script URL from the server base address kept in the app's default shared
 * preferences, plus a fixed path and the script version from resources.
 */
package com.teltetix.androidaiurjsproxy.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltetix.androidaiurjsproxy.R;

public class ProxyPreferenceManager {
    public static final String KEY_PREF_IEZVU_URL = "pref_iezvu_url";

    public static String getServerAiurUrl(Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing saved under the key, the built-in default base address is used.
        String iEZVUUrl = sharedPref.getString(KEY_PREF_IEZVU_URL, "https://www.portal.example");
        return iEZVUUrl + "/view/updatejs.php?app_id=android&version=" + context.getResources().getString(R.string.ezcast_js_version);
    }
}
