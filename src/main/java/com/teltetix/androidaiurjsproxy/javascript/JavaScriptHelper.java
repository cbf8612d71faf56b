/*
 * Builds the JavaScript strings that get injected into a WebView and runs them on the UI thread.
 * Parameters, the aiur script, the bridge, the bridge handlers and the proxy script are joined in
 * that fixed order. The proxy, bridge and handler scripts are read from raw resources. The aiur
 * script comes either from SharedPreferences, with a bundled fallback, or from a download, chosen
 * by comparing the version strings embedded in each.
 */
package com.teltetix.androidaiurjsproxy.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.teltetix.androidaiurjsproxy.R;
import com.teltetix.androidaiurjsproxy.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaScriptHelper {
    public final static String Pref_Name_AIUR = "AiurPrefs";
    public final static String Pref_Key_AIUR_SCRIPT = "AiurScript";
    private final static String TAG = "JavaScriptHelper";

    public String getJsVersion(String temp){
        if(temp!=null) {
            // The lazy group stops at the first semicolon on the same line. For example,
            // "AM_JAVASCRIPT_VERSION : 1.2.3;" yields "1.2.3".
            Pattern pt = Pattern.compile("AM_JAVASCRIPT_VERSION\\s*:\\s*(.*?);");
            Matcher mc = pt.matcher(temp);
            if(mc.find()){
                return mc.group(1);
            }
        }
        return null;
    }

    public String getCombinedJavascript(Context context, String internalServerURL, String aiur){
        String injectProxyJavascript  = getProxyScript(context);
        String injectBridgeJavascript = getBridgeScript(context);
        String injectBridgeHandlers = getBridgeHandlersScript(context);
        String injectParas = StringUtils.createInjectParametersJs(getInjectParameters(internalServerURL));
        // The parameters come first, so every script after them can read them.
        return injectParas + aiur + injectBridgeJavascript + injectBridgeHandlers + injectProxyJavascript;
    }

    public String getCombinedSSOJavascript(Context context){
        String scriptSSO = getSSOScript(context);
        String injectBridgeJavascript = getBridgeScript(context);
        return injectBridgeJavascript + scriptSSO;
    }

    private String getSSOScript(Context context){
        return getScript(context, R.raw.sso_proxy);
    }

    static public void evaluateJavaScript(final Context context, final WebView webView, final String javascript) {
        if (context != null && webView != null) {
            // A WebView has to be used on the main thread, so the call is posted to the main
            // looper. When the context or the WebView is null, nothing happens.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        webView.evaluateJavascript(javascript, null);
                    else
                        webView.loadUrl("javascript:" + javascript);
                }
            });
        }
    }

    private Map<String, Object> getInjectParameters(String internalServerURL){
        String locale = "";
        if (Locale.getDefault().toString() != null) {
            locale = Locale.getDefault().toString();
        }
        Map<String, Object> paras = new HashMap<>();
        paras.put("AM_INTERNAL_SERVER_URL", internalServerURL);
        paras.put("AM_LOCALE", locale);
        // Passed as the string "true", not as a boolean.
        paras.put("AM_SUPPORT_CACHE", "true");
        return paras;
    }

    private String getScript(Context context, int res){
        // Falls back to an empty string when the resource cannot be read, so the joined script
        // still builds, just without that part.
        String script = "";
        try {
            script = StringUtils.convertInputStreamToString(context.getResources().openRawResource(res));
        } catch (IOException e) {
            Log.e(TAG, "Failed to get script with exception: " + e.getMessage());
        }
        return script;
    }

    private String getProxyScript(Context context) {
        return getScript(context, R.raw.proxy);
    }

    private String getBridgeScript(Context context) {
        return getScript(context, R.raw.bridge);
    }

    private String getBridgeHandlersScript(Context context) {
        return getScript(context, R.raw.bridge_handlers);
    }

    private String getLocalAiur(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(Pref_Name_AIUR, Context.MODE_PRIVATE);
        // The bundled script is read on every call, even when a saved copy exists.
        String defaultValue = getScript(context, R.raw.detect_dynamic_video);
        String localAiur = sharedPref.getString(Pref_Key_AIUR_SCRIPT, defaultValue);
        return localAiur;
    }

    /**
     * The downloaded script wins only when both versions are found and the local version is not
     * newer. Equal versions pick the download. A missing version on either side keeps the local
     * script.
     */
    public String getAiurScript(Context context, String downloadedAiur) {
        String localAiur = getLocalAiur(context);
        String localVersion = this.getJsVersion(localAiur);

        String resultAiur;

        if (downloadedAiur != null)
        {
            Log.d(TAG, "downloadedAiur: " + downloadedAiur.length());
            String remoteVersion = this.getJsVersion(downloadedAiur);

            if (remoteVersion != null && localVersion != null && compareVersions(localVersion, remoteVersion) <= 0)
            {
                Log.d(TAG, "Apply downloaded version: " + remoteVersion);
                resultAiur = downloadedAiur;
            }
            else {
                Log.d(TAG, "Apply raw version: " + localVersion);
                resultAiur = localAiur;
            }
        }
        else {
            Log.d(TAG, "No download aiur. Apply raw version: " + localVersion);
            resultAiur = localAiur;
        }
        return resultAiur;
    }

    // Compares dotted versions part by part, a longer number being the greater, so 9 < 10.
    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            // For "1.10" versus "1.9", the parts "10" and "9" differ in length, so the result is 2
            // - 1 = 1. Parts that are not numeric, or are the same length, compare as text.
            int d = x[i].matches("\\d+") && y[i].matches("\\d+") && x[i].length() != y[i].length()
                    ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
            if (d != 0)
                return d;
        }
        // When one version is a prefix of the other, the longer one is greater. For example, "1.2"
        // versus "1.2.1" gives -1.
        return x.length - y.length;
    }

    public void saveAiurScript(Context context, String script){
        SharedPreferences sharedPref = context.getSharedPreferences(Pref_Name_AIUR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Pref_Key_AIUR_SCRIPT, script);
        // The write is synchronous and blocks until the value is stored, and its success flag is
        // ignored.
        editor.commit();
    }
}
