/*
 * Downloads and decodes a bitmap from a URL in the background and reports it to an ImageLoadable
 * on the UI thread. An optional position, such as a list index, selects which callback overload
 * fires, so one listener can tell results apart. Tasks share a three-thread pool.
 */
package com.teltetix.androidaiurjsproxy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
	private static final String TAG = "ImageLoader";
	
	private String mUrl = null;
	/**
	 * -1 means no position was given; any value of 0 or more routes the result to the two-argument
	 * callback.
	 */
	private int position = -1;
	private ImageLoadable mLoadble = null;
	
	public interface ImageLoadable {
		public void onImageLoaded(Bitmap bitmap);
		public void onImageLoaded(Bitmap bitmap, int pos);
	}
	
	/**
	 * Shared by all instances, so up to three images load at once and they can finish in any
	 * order.
	 */
	private static Executor mExecutor = Executors.newFixedThreadPool(3);

	public ImageLoader(String url) {
		mUrl = url;
	}
	
	public ImageLoader(String url, int position) {
		this(url);
		this.position = position;
	}

	public void load(ImageLoadable imageLoadable) {
		if (mUrl != null) {
			this.mLoadble = imageLoadable;
			// Like any AsyncTask this runs once per instance, so each image needs a new loader.
			this.executeOnExecutor(mExecutor);
		}
	}
	
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(mUrl);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			con.connect();
			InputStream input = con.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			con.disconnect();
		} catch (Throwable e) {
			Log.e(TAG, "Failed to get image from url: " + mUrl + " with error: " + e.getMessage());
		}
		return bitmap;
	}
	
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// When a listener is set, exactly one overload fires.
		if (mLoadble != null && position < 0) mLoadble.onImageLoaded(bitmap);
		else if (mLoadble != null && position >= 0) mLoadble.onImageLoaded(bitmap, position);
	}
}
