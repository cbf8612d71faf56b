/*
 * Fetches a URL's body as text with an HTTP GET on a background thread and hands it to a callback
 * on the UI thread. A caller creates one instance per URL and calls download once; doInBackground
 * runs on a shared single-thread executor, so downloads run one at a time, and onPostExecute
 * delivers the string.
 */
package com.teltetix.androidaiurjsproxy.util;

import android.os.AsyncTask;
import android.util.Log;

import com.teltetix.androidaiurjsproxy.http.helper.HttpRequestHelper;
import com.teltetix.androidaiurjsproxy.http.helper.HttpResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileDownloader extends AsyncTask<Void, Void, String> {
	private static final String TAG = "FileDownloader";
	
	private String mUrl = null;
	private FileDownloadable mDownloadable = null;

	/**
	 * Static with one thread, so downloads from every instance queue and run in submission order.
	 */
	private static Executor mExecutor = Executors.newFixedThreadPool(1);
	
	public interface FileDownloadable {
		public void fileDidDownloaded(String data);
	}
	
	public FileDownloader(String url) {
		mUrl = url;
	}
	
	public void download(FileDownloadable fileDownloadable) {
		// A null URL skips the task entirely, and the callback is never invoked.
		if (mUrl != null) {
			this.mDownloadable = fileDownloadable;
			// An AsyncTask executes only once, so a second download call on the same instance
			// throws.
			this.executeOnExecutor(mExecutor);
		}
	}
	
	protected String doInBackground(Void... params) {
		String content = null;
		try {
			HttpRequestHelper requester = new HttpRequestHelper();
			Map<String, String> options = new HashMap<String, String>();
			options.put("url", mUrl);
			options.put("method", "GET");
			HttpResult result = requester.request(options);
			content = result.getData();
		} catch (Exception  e) {
			Log.e(TAG, "Failed to get image from url: " + mUrl + " with error: " + e.getMessage());
		}
		return content;
	}
	
	protected void onPostExecute(String content) {
		super.onPostExecute(content);
		
		if (mDownloadable != null) mDownloadable.fileDidDownloaded(content);
	}
}
