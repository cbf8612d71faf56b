package com.teltetix.utils;

import android.text.TextUtils;

import java.util.List;

public class Utils {
    /**
     * Joins the strings in order with the separator between them; an empty list gives "".
     */
    public static String concatStringsWithSeparator(List<String> strings, String separator) {
        return TextUtils.join(separator, strings);
    }
}
