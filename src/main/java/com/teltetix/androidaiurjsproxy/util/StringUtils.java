package com.teltetix.androidaiurjsproxy.util;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StringUtils {

	/**
	 * Escapes a text so it can stand inside a single-quoted JavaScript string literal:
	 * backslashes, single quotes and line breaks get a backslash.
	 */
	public static String escapeForEvaludationJS(String text) {
		return text.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/**
	 * One "window.NAME = value;" line for each parameter; a value is written as its JSON
	 * literal, so strings are quoted and null stays null.
	 */
	public static String createInjectParametersJs(Map<String, Object> parameters) {
		Gson gson = new Gson();
		StringBuilder js = new StringBuilder();
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			js.append("window.").append(entry.getKey()).append(" = ")
					.append(gson.toJson(entry.getValue())).append(";\n");
		}
		return js.toString();
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	public static String convertInputStreamToString(InputStream inputStream) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Always gives hours, minutes and seconds: 5,000 ms gives "0:00:05", 3,723,000 ms gives
	 * "1:02:03".
	 */
	public static String timeHHMMSS(long milliseconds) {
		long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}
}
