/*
 * Helpers added to each rendering context as utils, for joining arrays, formatting text and dates,
 * and counting array items.
 */
package com.quariro.template.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class TemplateUtils {
    public String join(String[] items, String character) {
        return StringUtils.join(items, character);
    }

    public String format(String formatstr, Object... objects) {
        return String.format(formatstr, objects);
    }

    public String formatDate(String format, Date d){
        // A fresh formatter is built on each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    public int length(String[] arr) { return arr.length; }
}
