package com.teltetix.utils;

import java.util.List;

public class Utils {
    /**
     * Joins the strings in order with the separator between them; an empty list gives "".
     */
    public static String concatStringsWithSeparator(List<String> strings, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(strings.get(i));
        }
        return builder.toString();
    }
}
