// The page's end of JsBridgeDispatcher (its JavascriptInterface is "JsBridgeDispatcher").
// Java -> page: _sendFromJava('{"handlerName","data","callbackId"}') runs a handler registered
// with registerHandler; its answer goes back through JsBridgeDispatcher.handleMessageFromJs.
// Page -> Java: callHandler(name, data, callback) calls JsBridgeDispatcher.sendMessageFromJs;
// Java answers with _handlerCallbackFromJava('{"callbackId","responseData","type"}').
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var handlers = {};
    var responseCallbacks = {};
    var uniqueId = 1;

    function asText(data) {
        return (data === undefined || data === null || typeof data === 'string') ? data : JSON.stringify(data);
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (handlerName, handler) {
            handlers[handlerName] = handler;
        },
        callHandler: function (handlerName, data, responseCallback) {
            var callbackId = null;
            if (responseCallback) {
                callbackId = 'page_cb_' + (uniqueId++);
                responseCallbacks[callbackId] = responseCallback;
            }
            JsBridgeDispatcher.sendMessageFromJs(handlerName, asText(data), callbackId);
        },
        _sendFromJava: function (messageJSON) {
            var message = JSON.parse(messageJSON);
            var handler = handlers[message.handlerName];
            var respond = function (responseData) {
                JsBridgeDispatcher.handleMessageFromJs(message.callbackId, asText(responseData));
            };
            if (handler) {
                handler(message.data, respond);
            } else {
                respond(null);
            }
        },
        _handlerCallbackFromJava: function (messageJSON) {
            var message = JSON.parse(messageJSON);
            var callback = responseCallbacks[message.callbackId];
            if (!callback) {
                return;
            }
            delete responseCallbacks[message.callbackId];
            if (message.type === 'json') {
                callback(JSON.parse(message.responseData));
            } else if (message.type === 'null') {
                callback(null);
            } else {
                callback(message.responseData);
            }
        }
    };
})();
