/*
 * Single shared settings object that InfocClient reads on each send and trim; reportUrl starts at
 * a local address that tests overwrite.
 */
package com.cm.base.infoc.base;

import android.content.ContentValues;

/**
 * 上报SDK全局配置，由InfocMain.init写入
 */
public class InfocConfig {
    private static final InfocConfig instance = new InfocConfig();

    public String productName;
    public ContentValues globalValues;
    public int maxCacheSize;
    public boolean initialized;
    public String reportUrl = "http://127.0.0.1:8707/"; // 上报服务器地址

    public static InfocConfig getInstance() {
        return instance;
    }
}
