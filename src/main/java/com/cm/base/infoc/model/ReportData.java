/*
 * Plain record that InfocClient caches and turns into one line of the POST body.
 */
package com.cm.base.infoc.model;

import android.content.ContentValues;

/**
 * 一条上报数据
 */
public class ReportData {
    public int priority; // 4：立即上报，1：普通上报
    public ContentValues values;
    public String tableName;
}
