/*
 * Turns a query-style string into ContentValues for reporting.
 */
package com.cm.base.infoc.util;

import android.content.ContentValues;

public class ValuesParser {

    /**
     * 把 key=value&key=value 形式的字符串转成ContentValues，值保持为字符串，没有'='的段被跳过
     */
    public static ContentValues toContentValues(String body) {
        ContentValues values = new ContentValues();
        // Splits at the first '=' only, so b=x=y gives b to x=y; nothing is decoded, a repeated
        // key keeps its last value, and an empty body gives one empty segment that is skipped.
        for (String pair : body.split("&")) {
            int index = pair.indexOf('=');
            if (index >= 0) {
                values.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return values;
    }
}
