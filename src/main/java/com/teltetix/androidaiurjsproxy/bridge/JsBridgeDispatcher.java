/*
 * Connects Java code to the JavaScript in one WebView, in both directions, by registering itself
 * there as the JsBridgeDispatcher object. Java-to-JS messages go through sendMessage, which stores
 * a one-shot reply handler in dispatchMap under a generated callback id; handleMessageFromJs later
 * looks the reply up by that id. JS-to-Java calls go through sendMessageFromJs to long-lived
 * handlers kept in handlerMap. In both directions the handler receives a JsBridgeCallback, which
 * sends results back into the page by evaluating JavaScript through JavaScriptHelper.
 */
package com.teltetix.androidaiurjsproxy.bridge;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.teltetix.androidaiurjsproxy.javascript.JavaScriptHelper;
import com.teltetix.androidaiurjsproxy.util.StringUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class JsBridgeDispatcher {
    private final static String TAG = "JsBridgeDispatcher";

    // Map<Response CallbackId, return callback interface>
    private Map<String, Dispatchable> dispatchMap;
    // Map<Handler Name, dispatch handler interface>
    private Map<String, Dispatchable> handlerMap;

    private WebView mWebView = null;
    private Context mContext = null;
    private JavaScriptHelper mJSHelper;

    /**
     * Static, so ids keep rising across all dispatcher instances, and a re-created dispatcher
     * never reuses an id still pending in the page.
     */
    private static AtomicInteger mUniqueId = new AtomicInteger(1);

    public interface Dispatchable {
        public void handle(String data, JsBridgeCallback callback);
    }

    public JsBridgeDispatcher(Context context, WebView webView) {
        dispatchMap = new ConcurrentHashMap<String, Dispatchable>();
        handlerMap = new ConcurrentHashMap<String, Dispatchable>();
        mJSHelper = new JavaScriptHelper();
        mWebView = webView;
        mContext = context;
        // Registration happens in the constructor, so the page sees the bridge object only after a
        // load that follows construction.
        mWebView.addJavascriptInterface(this, "JsBridgeDispatcher");
    }

    public void registerHandler(String handlerName, Dispatchable handler) {
        // A null name or handler is ignored silently, and registering an existing name replaces
        // its handler.
        if (handlerName != null && handler != null) {
            handlerMap.put(handlerName, handler);
        }
    }

    public void clearDispatches(String groupName) {
        Log.d(TAG, "before dispatchMap size: " + dispatchMap.size());
        // Matching is by key prefix: with groupName "player", keys "player_js_cb_3" and
        // "player2_js_cb_1" are both removed. A null groupName drops every pending reply.
        if (groupName != null) {
            Iterator<String> keyIter = dispatchMap.keySet().iterator();
            while (keyIter.hasNext()) {
                String handlerName = keyIter.next();
                if (handlerName.startsWith(groupName)) {
                    Log.d(TAG, "Remove handler: "+handlerName);
                    // Removing through the map while iterating its key set is allowed for
                    // ConcurrentHashMap and does not throw.
                    dispatchMap.remove(handlerName);
                }
            }
        } else {
            dispatchMap.clear();
        }
        Log.d(TAG, "after dispatchMap size: " + dispatchMap.size());
    }

    public void sendMessage(String groupName, String handlerName, String data, Dispatchable dispatch) {
        // With group "player" and counter 5 the id is "player_js_cb_5"; with a null group it is
        // "default_js_cb_5". The group prefix is what clearDispatches matches on.
        String callbackId = ((groupName==null)?"default":groupName) + "_js_cb_" + mUniqueId.getAndIncrement();
        Map<String, String> message = new HashMap<String, String>();
        message.put("handlerName", handlerName);
        message.put("data", data);
        message.put("callbackId", callbackId);
        Gson gson = new Gson();
        String jsonObj = gson.toJson(message);
        String escapedJsonObj = StringUtils.escapeForEvaludationJS(jsonObj);
        if (dispatch != null) {
            // The reply handler is stored before the script runs, so a fast JS reply can still
            // find it. With a null dispatch, any reply for this id is only logged.
            dispatchMap.put(callbackId, dispatch);
        }
        // If the page has no WebViewJavascriptBridge, the script calls straight back into
        // handleMessageFromJs with null data. The stored handler then runs once with null and is
        // removed.
        String javascriptCommand = String.format(
                "if (window.WebViewJavascriptBridge) {WebViewJavascriptBridge._sendFromJava('%s');} else { JsBridgeDispatcher.handleMessageFromJs('%s', null);}",
                escapedJsonObj, callbackId
        );
        mJSHelper.evaluateJavaScript(mContext, mWebView, javascriptCommand);
    }

    public void sendMessage(String handlerName, String data, Dispatchable dispatch) {
        sendMessage(null, handlerName, data, dispatch);
    }

    /**
     * Inner (non-static) class, so every variant reuses the outer WebView, context and
     * JavaScriptHelper. Each variant sends callbackId plus a payload to the page's
     * _handlerCallbackFromJava.
     */
    public class JsBridgeCallback {

        private String mCallbackId = null;

        public JsBridgeCallback(String callbackId) {
            mCallbackId = callbackId;
        }

        public void callback(Map jsonMap) {
            Map<String, String> message = new HashMap<String, String>();
            message.put("callbackId", mCallbackId);
            message.put("type", "json");
            // The map is serialized to a JSON string and nested as a string value, so the page
            // receives responseData double-encoded.
            message.put("responseData", new Gson().toJson(jsonMap));
            String escapedMessage = StringUtils.escapeForEvaludationJS((new Gson()).toJson(message));
            String javascriptCommand = String.format(
                    "WebViewJavascriptBridge._handlerCallbackFromJava('%s')", escapedMessage);
            mJSHelper.evaluateJavaScript(mContext, mWebView, javascriptCommand);

        }

        public void callback(JSONObject jsonObject) {
            Map<String, String> message = new HashMap<String, String>();
            message.put("callbackId", mCallbackId);
            message.put("type", "json");
            message.put("responseData", jsonObject.toString());
            String escapedMessage = StringUtils.escapeForEvaludationJS((new Gson()).toJson(message));
            String javascriptCommand = String.format(
                    "WebViewJavascriptBridge._handlerCallbackFromJava('%s')", escapedMessage);
            mJSHelper.evaluateJavaScript(mContext, mWebView, javascriptCommand);
        }

        public void callbackNull() {
            Map<String, String> message = new HashMap<String, String>();
            message.put("callbackId", mCallbackId);
            // No responseData key is sent, so the page can tell an explicit null reply by the
            // "null" type.
            message.put("type", "null");
            String escapedMessage = StringUtils.escapeForEvaludationJS((new Gson()).toJson(message));
            String javascriptCommand = String.format(
                    "WebViewJavascriptBridge._handlerCallbackFromJava('%s')", escapedMessage);
            mJSHelper.evaluateJavaScript(mContext, mWebView, javascriptCommand);
        }

        public void callback(String responseText) {
            Map<String, String> message = new HashMap<String, String>();
            // Unlike the other variants, no "type" key is set here.
            message.put("callbackId", mCallbackId);
            message.put("responseData", responseText);
            String escapedMessage = StringUtils.escapeForEvaludationJS((new Gson()).toJson(message));
            String javascriptCommand = String.format(
                    "WebViewJavascriptBridge._handlerCallbackFromJava('%s')", escapedMessage);
            mJSHelper.evaluateJavaScript(mContext, mWebView, javascriptCommand);
        }
    }

    @JavascriptInterface
    public void handleMessageFromJs(String callbackId, String responseData) {
        Log.d(TAG, "handleMessageFromJs - callbackId: " + callbackId + " responseData: " + responseData);
        // Reply handlers are one-shot: after handle returns, the entry is removed, and a second
        // reply with the same id is only logged.
        if (callbackId != null) {
            Dispatchable dispatch = dispatchMap.get(callbackId);
            if (dispatch != null) {
                dispatch.handle(responseData, new JsBridgeCallback(callbackId));
                dispatchMap.remove(callbackId);
            } else {
                Log.d(TAG, "No dispatchable for callbackId: "+callbackId);
            }
        }
    }

    @JavascriptInterface
    public void sendMessageFromJs(String handlerName, String data, String callbackId) {
        // Registered handlers stay in handlerMap after use, unlike reply handlers. callbackId is
        // passed through unchecked, so a null id still yields a callback object.
        Dispatchable dispatch = handlerMap.get(handlerName);
        if (dispatch != null) {
            dispatch.handle(data, new JsBridgeCallback(callbackId));
        } else {
            Log.e(TAG, "No register handler for " + handlerName);
        }
    }
}
