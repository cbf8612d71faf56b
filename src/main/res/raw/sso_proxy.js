// Injected into a sign-on page with the bridge: once the page has loaded, tells Java its address
// and title through the handler "onSSOPageLoaded", so the app can read the sign-on's result
// from the address it ends on.
(function () {
    function report() {
        WebViewJavascriptBridge.callHandler('onSSOPageLoaded', {url: location.href, title: document.title});
    }
    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', report);
    } else {
        report();
    }
})();
