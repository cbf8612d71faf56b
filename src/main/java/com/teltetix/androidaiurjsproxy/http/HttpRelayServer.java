/*
 * Extends HttpServer so that one path is served by GET and POST callbacks that use the app cache
 * directory, plus a HEAD callback. The OPTIONS handler comes from the base constructor. The cached
 * callbacks are started before they are registered, and they are stopped before the base server
 * stops.
 */
package com.teltetix.androidaiurjsproxy.http;

import android.content.Context;

import com.teltetix.androidaiurjsproxy.http.callback.HttpCachedCallback;
import com.teltetix.androidaiurjsproxy.http.callback.HttpGetCallback;
import com.teltetix.androidaiurjsproxy.http.callback.HttpHeadCallback;
import com.teltetix.androidaiurjsproxy.http.callback.HttpPostCallback;

public class HttpRelayServer extends HttpServer {

	private HttpCachedCallback mHttpGetCallback;
	private HttpCachedCallback mHttpPostCallback;
	
	public HttpRelayServer(Context context) {
		// Port 0 is passed on to listen, which lets the system pick a free port; read it back with
		// getListeningPort after start.
		this(context, 0);
	}

	public HttpRelayServer(Context context, int portNumber) {
		this(context, portNumber, "/");
	}

	public HttpRelayServer(Context context, int portNumber, String path) {
		super(context, portNumber, path);
		
		mHttpGetCallback = new HttpGetCallback(context.getCacheDir());
		mHttpGetCallback.start();
		mHttpServer.get(path, mHttpGetCallback);

		mHttpPostCallback = new HttpPostCallback(context.getCacheDir());
		mHttpPostCallback.start();
		mHttpServer.post(path, mHttpPostCallback);
		
		mHttpServer.addAction("HEAD", path, new HttpHeadCallback());
	}
	
	@Override
	public void stop() {
		if (mHttpGetCallback != null) {
			mHttpGetCallback.stop();
		}
		if (mHttpPostCallback != null) {
			mHttpPostCallback.stop();
		}
		// super.stop runs last, after both callbacks are stopped.
		super.stop();
	}

}
