/*
 * Runs the shared JsBridgeManager against a Robolectric WebView. A Java-to-page message is checked
 * in the evaluated script and then answered through the dispatcher. After that, a page call goes
 * to a registered handler, and the handler's reply is checked in the next script.
 */
package com.teltetix.androidaiurjsproxy.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both ways over the bridge with a WebView. Nothing runs JavaScript here, so the test makes the
 * JsBridgeDispatcher calls that bridge.js makes for the page.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeManagerTest {

    /**
     * Idles the main looper first, so any script posted to it has run before the last evaluated
     * one is read.
     */
    private String lastScript(WebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void sendsToThePageAndDispatchesThePageCallsWithCallbacks() {
        Context context = RuntimeEnvironment.getApplication();
        WebView webView = new WebView(context);
        JsBridgeManager manager = JsBridgeManager.sharedManager();
        manager.initialize(context, webView);
        // This is the object registered as the JavascriptInterface named "JsBridgeDispatcher",
        // which page code would call.
        JsBridgeDispatcher page = (JsBridgeDispatcher) shadowOf(webView).getJavascriptInterface("JsBridgeDispatcher");

        AtomicReference<String> answer = new AtomicReference<>();
        manager.sendMessage("videos", "getVideos", "now", (data, callback) -> answer.set(data));
        String script = lastScript(webView);
        assertTrue(script, script.contains("WebViewJavascriptBridge._sendFromJava('{"));
        assertTrue(script, script.contains("\"handlerName\":\"getVideos\"") && script.contains("\"data\":\"now\""));
        // The manager generates the callback id, so it is read from the script. The pattern
        // expects videos_js_cb_ followed by digits, for example videos_js_cb_3.
        Matcher id = Pattern.compile("\"callbackId\":\"(videos_js_cb_\\d+)\"").matcher(script);
        assertTrue(script, id.find());
        // Answering with that id must route the data to the callback given to sendMessage.
        page.handleMessageFromJs(id.group(1), "{\"videos\":[]}");
        assertEquals("{\"videos\":[]}", answer.get());

        manager.registerHandler("echo", (data, callback) -> callback.callback(Collections.singletonMap("got", data)));
        // The reply must come back with the page's own callback id, page_cb_7. Because the handler
        // answers with a map, the script must mark it with type json.
        page.sendMessageFromJs("echo", "hello", "page_cb_7");
        script = lastScript(webView);
        assertTrue(script, script.startsWith("WebViewJavascriptBridge._handlerCallbackFromJava('{"));
        assertTrue(script, script.contains("\"callbackId\":\"page_cb_7\"") && script.contains("\"type\":\"json\""));
        assertTrue(script, script.contains("got") && script.contains("hello"));
    }
}
