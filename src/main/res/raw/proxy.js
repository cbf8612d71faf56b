// Sends the page's requests through the app's local relay at AM_INTERNAL_SERVER_URL.
// AMProxy.url(url, options) gives the relay address for a URL; AMProxy.request(options, callback)
// sends one request through the relay and calls callback(status, responseText, location).
// options: method ("GET", "POST" or "HEAD"), url, body, contentType, and the relay's parameters:
//   cachedExpired -> am_cached_expired (seconds the relay keeps the answer, if AM_SUPPORT_CACHE),
//   properties    -> am_properties (an object of request headers the relay sends),
//   redirect      -> am_redirect (false: HEAD gives a redirect's Location without following it).
(function () {
    if (window.AMProxy) {
        return;
    }

    function relayUrl(url, options) {
        options = options || {};
        var query = '?url=' + encodeURIComponent(new URL(url, location.href).href);
        if (options.cachedExpired && window.AM_SUPPORT_CACHE === 'true') {
            query += '&am_cached_expired=' + options.cachedExpired;
        }
        if (options.properties) {
            query += '&am_properties=' + encodeURIComponent(JSON.stringify(options.properties));
        }
        if (options.redirect === false) {
            query += '&am_redirect=false';
        }
        return AM_INTERNAL_SERVER_URL + query;
    }

    function request(options, callback) {
        var xhr = new XMLHttpRequest();
        xhr.open(options.method || 'GET', relayUrl(options.url, options));
        if (options.contentType) {
            xhr.setRequestHeader('Content-Type', options.contentType);
        }
        xhr.onloadend = function () {
            if (callback) {
                callback(xhr.status, xhr.responseText, xhr.getResponseHeader('Location'));
            }
        };
        xhr.send(options.body === undefined ? null : options.body);
    }

    window.AMProxy = {url: relayUrl, request: request};
})();
