// The page's handlers that Java calls through the bridge.
// "getVideos": answers {"videos": [...]} with the videos the aiur script finds now.
WebViewJavascriptBridge.registerHandler('getVideos', function (data, respond) {
    respond({videos: window.AMDetectVideos ? window.AMDetectVideos() : []});
});
