/*
 * Display geometry helpers: converting density-independent values to pixels, measuring the screen
 * rectangle and finding the distance between two points.
 */
package com.teltetix.androidaiurjsproxy.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DimensionUtils {
	
	/**
	 * Last flags passed to getScreenRect, reused by the one-argument overload; one value shared by
	 * all callers, starting at 0.
	 */
	private static int cachedSystemUiVisibility = 0;
	
    /**
     * Treats value as density-independent pixels and returns whole pixels, truncated; at density
     * 1.5, 10 gives 15.
     */
    public static int convertToDip(Activity context, int value) {
    	Resources r = context.getResources();
    	int px = (int) TypedValue.applyDimension(
    		TypedValue.COMPLEX_UNIT_DIP, 
			value, 
			r.getDisplayMetrics()
    	);
    	
    	return px;
    }
	
	public static Rect getScreenRect(Activity context) {
		return getScreenRect(context, cachedSystemUiVisibility);
	}
	
	public static Rect getScreenRect(Activity context, int systemUiVisibility) {
		// Stored before measuring, so later calls without flags repeat this choice.
		cachedSystemUiVisibility = systemUiVisibility;
		Rect screenRect = null;
		
		// With the navigation bar hidden, real metrics cover the full physical display; otherwise
		// getMetrics reports the size available to the app, which can exclude system bars.
		if ((systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			screenRect = new Rect(0,0,metrics.widthPixels,metrics.heightPixels);
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenRect = new Rect(0,0,metrics.widthPixels,metrics.heightPixels);
		}
		return screenRect;
	}
	
	public static double distance(Point p1, Point p2) {
		// Differences are squared in int arithmetic before widening for the square root.
		return Math.sqrt((p2.x-p1.x)*(p2.x-p1.x) + (p2.y-p1.y)*(p2.y-p1.y));
	}
}
