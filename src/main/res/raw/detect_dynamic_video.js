// AM_JAVASCRIPT_VERSION: 1.0.0;
// The aiur script shipped with the app (a newer one may be downloaded instead). It finds the
// page's videos, also those added later, and sends each changed list to Java through the bridge
// handler "onVideosDetected" as {"videos": [{"src": ..., "poster": ...}]}.
(function () {
    var lastReport = '[]';

    function findVideos() {
        var videos = [];
        var elements = document.getElementsByTagName('video');
        for (var i = 0; i < elements.length; i++) {
            var src = elements[i].currentSrc || elements[i].src;
            var source = elements[i].querySelector('source[src]');
            if (!src && source) {
                src = source.src;
            }
            if (src) {
                videos.push({src: src, poster: elements[i].poster || ''});
            }
        }
        return videos;
    }

    function report() {
        var videos = findVideos();
        var text = JSON.stringify(videos);
        if (text === lastReport || !window.WebViewJavascriptBridge) {
            return;
        }
        lastReport = text;
        WebViewJavascriptBridge.callHandler('onVideosDetected', {videos: videos});
    }

    function watch() {
        report();
        new MutationObserver(report).observe(document.documentElement,
                {childList: true, subtree: true, attributes: true, attributeFilter: ['src']});
    }

    window.AMDetectVideos = findVideos;
    // The bridge is defined after this script, so the first report waits for the page.
    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', watch);
    } else {
        setTimeout(watch, 0);
    }
})();
