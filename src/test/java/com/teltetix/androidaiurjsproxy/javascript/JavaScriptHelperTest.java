/*
 * Checks how JavaScriptHelper builds the WebView scripts from the app's raw resources. It also
 * checks when a downloaded aiur script replaces the local one, and the update URL that
 * ProxyPreferenceManager builds. The combined page script is checked only for the order of its
 * sections, each located by a marker string. A script's version is read from a leading "//
 * AM_JAVASCRIPT_VERSION: x.y.z;" comment.
 */
package com.teltetix.androidaiurjsproxy.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.teltetix.androidaiurjsproxy.R;
import com.teltetix.androidaiurjsproxy.persistence.ProxyPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scripts a WebView gets, built from the raw files, and the aiur script's update.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JavaScriptHelper helper = new JavaScriptHelper();

    @Test
    public void buildsTheInjectAndSsoScriptsAndGivesTheUpdateUrl() {
        // Passing null as the downloaded script returns the local copy, which is the raw resource
        // until one is saved.
        String aiur = helper.getAiurScript(context, null);
        String version = context.getString(R.string.ezcast_js_version);
        assertEquals("the raw aiur script carries the app's script version", version, helper.getJsVersion(aiur));

        String combined = helper.getCombinedJavascript(context, "http://localhost:8123/", aiur);
        // A missing marker gives -1, which fails the chained comparison: parameters must be at
        // least 0 and each later marker must come after the one before.
        int parameters = combined.indexOf("window.AM_INTERNAL_SERVER_URL = \"http://localhost:8123/\";");
        int aiurAt = combined.indexOf("AM_JAVASCRIPT_VERSION");
        int bridge = combined.indexOf("window.WebViewJavascriptBridge = {");
        int handlers = combined.indexOf("registerHandler('getVideos'");
        int proxy = combined.indexOf("window.AMProxy = ");
        assertTrue(combined, parameters >= 0 && parameters < aiurAt && aiurAt < bridge && bridge < handlers && handlers < proxy);
        assertTrue(combined.contains("window.AM_SUPPORT_CACHE = \"true\";"));

        String sso = helper.getCombinedSSOJavascript(context);
        assertTrue(sso, sso.indexOf("window.WebViewJavascriptBridge = {") >= 0
                && sso.indexOf("window.WebViewJavascriptBridge = {") < sso.indexOf("onSSOPageLoaded"));

        // The path, app_id=android and the resource script version are fixed; only the base before
        // /view comes from preferences.
        assertEquals("https://www.portal.example/view/updatejs.php?app_id=android&version=" + version,
                ProxyPreferenceManager.getServerAiurUrl(context));
        // commit writes synchronously, so the next read sees the overriding base.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ProxyPreferenceManager.KEY_PREF_IEZVU_URL, "http://127.0.0.1:9").commit();
        assertEquals("http://127.0.0.1:9/view/updatejs.php?app_id=android&version=" + version,
                ProxyPreferenceManager.getServerAiurUrl(context));
    }

    @Test
    public void takesADownloadedAiurScriptOnlyWhenItIsNotOlder() {
        String raw = helper.getAiurScript(context, null);
        // 9.0.0 is above the raw script's version, so the downloaded text is returned whole.
        String newer = "// AM_JAVASCRIPT_VERSION: 9.0.0;\nnewer();";
        assertEquals(newer, helper.getAiurScript(context, newer));
        assertEquals(raw, helper.getAiurScript(context, "// AM_JAVASCRIPT_VERSION: 0.0.1;\nolder();"));
        // A script with no version line is rejected, just like an older one.
        assertEquals(raw, helper.getAiurScript(context, "unversioned();"));

        // After saving, the newer script is the local copy: null calls return it and it becomes
        // the bar downloads must clear.
        helper.saveAiurScript(context, newer);
        assertEquals("the saved script is the local one from now on", newer, helper.getAiurScript(context, null));
        assertEquals(newer, helper.getAiurScript(context, "// AM_JAVASCRIPT_VERSION: 1.0.0;\nolder();"));
        String tenth = "// AM_JAVASCRIPT_VERSION: 10.0.0;\ntenth();";
        // As strings "10.0.0" sorts before "9.0.0"; being accepted shows the parts are compared as
        // numbers.
        assertEquals("versions compare by number", tenth, helper.getAiurScript(context, tenth));
    }
}
