/*
 * Wraps an AsyncHttpServer that answers CORS preflight OPTIONS requests on the given path and logs
 * server errors. Subclasses or callers add GET, POST and other actions before start. start binds
 * the listening socket and installs a process-wide cookie policy, and the URL getters depend on
 * the socket that start creates.
 */
package com.teltetix.androidaiurjsproxy.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

public class HttpServer {
	protected Context mContext;
	protected final static String TAG = "HttpServer";
	protected int mPortNumber;
	protected AsyncHttpServer mHttpServer;
	protected AsyncServerSocket mServerSocket;
	protected boolean mStarted = false;

	@SuppressWarnings("unused")
	private HttpServer() {
	}

	public HttpServer(Context context) {
		this(context, 0, null);
	}

	public HttpServer(Context context, int portNumber) {
		this(context, portNumber, null);
	}

	public HttpServer(Context context, int portNumber, String path) {

		mContext = context;
		mPortNumber = portNumber;
		
		// Overridden only to log every incoming request's method and path.
		mHttpServer = new AsyncHttpServer() {
			
			@Override
			protected boolean onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				Log.d(TAG, "onRequest:"+request.getMethod()+" "+request.getPath());
				return false;
			}
		};
		
		// The preflight reply allows any origin and the listed methods and headers, and ends with
		// no body.
		mHttpServer.addAction("OPTIONS", path, new HttpServerRequestCallback() {

			@Override
			public void onRequest(
					AsyncHttpServerRequest request,
					AsyncHttpServerResponse response) {
				Headers headers = response.getHeaders();
				headers.add("Access-Control-Allow-Origin", "*");
				headers.add("Access-Control-Allow-Methods", "GET, POST, PUT, OPTIONS, HEAD");
				headers.add("Access-Control-Allow-Headers", "X-Requested-With, accept, content-type");
				response.end();
			}
		});

		mHttpServer.setErrorCallback(new CompletedCallback() {
			
			@Override
			public void onCompleted(Exception ex) {
				Log.e(TAG, "httpServer error:", ex);
			}
		});
	}

	public void addGet(String path, HttpServerRequestCallback callback) {
		if (callback != null) {
			mHttpServer.get(path, callback);
		}
	}
	
	public void addPost(String path, HttpServerRequestCallback callback) {
		if (callback != null) {
			mHttpServer.post(path, callback);
		}
	}
	
	/**
	 * The arguments are reordered here: the underlying addAction takes the action first, then the
	 * path. A null callback or action is ignored.
	 */
	public void addAction(String path, HttpServerRequestCallback callback, String action) {
		if (callback != null && action != null) {
			mHttpServer.addAction(action, path, callback);
		}
	}
	
	/**
	 * Returns null if the URL cannot be built. Like the other URL getters, it needs start to have
	 * run first.
	 */
	public String getServerUrl() {
		String ret = null;
		try {
			ret = new URL("http", "localhost", getListeningPort(), "/")
					.toString();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return ret;
	}
	
	public String getServerIpUrl() {
		String ret = null;
		try {
			ret = new URL("http", getIPAddress(true), getListeningPort(), "/")
					.toString();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return ret;
	}
	
	public String getServerIpUrl(String ipAdd) {
		String ret = null;
		try {
			ret = new URL("http", ipAdd, getListeningPort(), "/")
					.toString();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return ret;
	}
	
	
	@SuppressLint("DefaultLocale")
	private String getIPAddress(boolean useIPv4) {
	    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    int ip = wifiInfo.getIpAddress();
	    String ipString = String.format(
	    		Locale.US,
	    	    "%d.%d.%d.%d",
	    	    (ip & 0xff),
	    	    (ip >> 8 & 0xff),
	    	    (ip >> 16 & 0xff),
	    	    (ip >> 24 & 0xff));
	    return ipString;
	}
	

	/**
	 * mServerSocket is assigned only in start, so this needs start to have run first.
	 */
	public int getListeningPort() {
		return mServerSocket.getLocalPort();
	}

	public void start() {
		// The flag makes repeated start calls no-ops until stop resets it.
		if (mStarted == false) {
			mStarted = true;
			mServerSocket = mHttpServer.listen(mPortNumber);
	
			// Sets the default CookieHandler for the whole process, not just this server. Cookies
			// are accepted when the URI or its host is null, and rejected when the host contains
			// the listed domain string.
			CookieHandler.setDefault(new CookieManager(null, new CookiePolicy() {
				@Override
				public boolean shouldAccept(URI uri, HttpCookie cookie) {
					return uri == null || uri.getHost() == null || uri.getHost().indexOf("dailymotion.com") < 0;
				}
			}));
	
			Log.d(TAG, "start service at " + getServerUrl());
		}
	}

	public void stop() {
		mHttpServer.stop();
		// Resetting the flag lets a later start call listen again; mServerSocket keeps the old
		// socket until then.
		mStarted = false;
	}
}
