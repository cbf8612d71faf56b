/*
 * Formats elapsed milliseconds as clock text trimmed to the width of a total duration's shortest
 * form, so a short clip's counter does not show unused leading fields. The constructor measures
 * that width once, and getTime formats through StringUtils.timeHHMMSS and then cuts leading
 * characters.
 */
package com.teltetix.androidaiurjsproxy.util;

import java.util.concurrent.TimeUnit;

public class CounterTimeFormatter {
	private int mMaxLength = 0;
	
	public CounterTimeFormatter(long duration) {
		String durationTime = leastTimeHHMMSS(duration);
		mMaxLength = durationTime.length();
	}
	
	public String getTime(long milliseconds) {
		String time = StringUtils.timeHHMMSS(milliseconds);
		// Keeps only the rightmost mMaxLength characters; with a width of 4, an eight-character
		// result keeps its last four.
		if (mMaxLength > 0 && time.length() - mMaxLength > 0) {
			time = time.substring(time.length() - mMaxLength, time.length());
		}
		
		return time;
	}
	
	public String leastTimeHHMMSS(long milliseconds) {
		long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) 
				- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds));
		long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
		
		String hoursText = "";
		String minutesText = "";
		String secondsText = "";
		// Hours appear only when nonzero, and minutes are then zero-padded, otherwise unpadded;
		// seconds always take two digits, so 3725000 ms gives 1:02:05 and 65000 ms gives 1:05.
		if (hours > 0) {
			hoursText = "%d:";
		}
		
		if (hours > 0) {
			minutesText = "%02d:";
		} else if (hours == 0) {
			minutesText = "%d:";
		}
			
		secondsText = "%02d";
		
		String text = hoursText + minutesText + secondsText;
		if (hours > 0) {
			text = String.format(text, hours, minutes, seconds);
		} else if (hours == 0) {
			text = String.format(text, minutes, seconds);
		} else {
			text = String.format(text, seconds);
		}
		
		return text;
	}
}
