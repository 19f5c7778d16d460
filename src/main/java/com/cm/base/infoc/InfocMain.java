/*
 * Static entry point of a reporting SDK. init writes the product name, global values and cache
 * size into the InfocConfig singleton and hands the application context to the InfocClient
 * singleton. When the client has no handler yet and auto-posting is allowed, init also registers
 * the client's receiver, schedules a repeating timer alarm and calls restartAutoPoster. report
 * wraps a table name and values in a ReportData and passes it to InfocClient.post, unless the
 * client's report state is CLOSED. Values given to addGlobalValues before init are lost, because
 * init replaces the whole globalValues map.
 */
package com.cm.base.infoc;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.cm.base.infoc.base.ActivityTracker;
import com.cm.base.infoc.base.InfocClient;
import com.cm.base.infoc.base.InfocConfig;
import com.cm.base.infoc.model.InfocListener;
import com.cm.base.infoc.model.ReportData;
import com.cm.base.infoc.model.ReportPolicy;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.ContextHelper;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.ValuesParser;

/**
 * 上报SDK封装工具类
 */
public class InfocMain {

    private static String version = "3.0.1"; // 版本号
    private static boolean debug = false; // 调试开关
    /**
     * Only init writes this flag, turning it off when no listener is passed; nothing here turns it
     * back on.
     */
    private static boolean enabled = true; // SDK初始化总开关，默认为开

    private static InfocListener listener; // 回调
    private static ReportPolicy reportPolicy = ReportPolicy.All; // 上报策略
    private static String channel; // 渠道号
    /**
     * No method in this class changes logLevel or reportInterval, so their getters always return 7
     * and 30.
     */
    private static int logLevel = 7;
    private static int reportInterval = 30;

    public static String getVersion() {
        return version;
    }

    /**
     * 设置debug状态
     */
    public static void setDebug(boolean _debug) {
        debug = _debug;
        // Logger.debug is set as well, so Logger follows the same switch as isDebug.
        Logger.debug = _debug;
    }

    /**
     * 添加全局变量
     *
     * @param context   上下文
     * @param values    全局变量
     */
    public static void addGlobalValues(Context context, ContentValues values) {
        if (values == null) {
            return;
        }

        InfocConfig.getInstance().globalValues.putAll(values);
    }

    /**
     * 上报SDK初始化
     */
    public static void init(Application application, String productName, ContentValues globalValues, int maxCacheSize, InfocListener listener) {
        // A null listener turns the SDK flag off, but the rest of init still runs and any earlier
        // listener is kept.
        if (listener == null) {
            enabled = false;
        } else {
            InfocMain.listener = listener;
        }

        // 写入全局配置
        InfocConfig infocConfig = InfocConfig.getInstance();
        infocConfig.productName = productName;
        infocConfig.globalValues = globalValues;
        infocConfig.maxCacheSize = maxCacheSize;
        infocConfig.initialized = true;

        // 初始化自动上报：监听网络、语言变化及定时广播
        InfocClient kinfocClient = InfocClient.getInstance();
        kinfocClient.context = application.getBaseContext();
        ContextHelper.init(application.getBaseContext());
        // A non-null handler marks auto-posting as already set up, so a second init call skips the
        // receivers and the alarm but still overwrites the config.
        if (kinfocClient.context != null && kinfocClient.handler == null && kinfocClient.autoPostEnabled) {
            // The handler is assigned before the try block, so if registration throws, later init
            // calls will not retry it.
            kinfocClient.handler = new Handler(kinfocClient.context.getMainLooper());
            try {
                Logger.log("initAutoPoster");
                IntentFilter connectivityFilter = new IntentFilter();
                connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The same receiver is registered under three separate filters, so it gets
                // connectivity, locale and timer broadcasts.
                kinfocClient.context.registerReceiver(kinfocClient.receiver, connectivityFilter);
                IntentFilter localeFilter = new IntentFilter();
                localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                kinfocClient.context.registerReceiver(kinfocClient.receiver, localeFilter);
                IntentFilter timerFilter = new IntentFilter();
                timerFilter.addAction("com.cm.base.infoc.kinfoc.ActivityTimer");
                kinfocClient.context.registerReceiver(kinfocClient.receiver, timerFilter);
                Intent timerIntent = new Intent();
                timerIntent.setAction("com.cm.base.infoc.kinfoc.ActivityTimer");
                PendingIntent timerBroadcast = PendingIntent.getBroadcast(kinfocClient.context, 0, timerIntent, 0);
                AlarmManager alarmManager = (AlarmManager) kinfocClient.context.getSystemService(Context.ALARM_SERVICE);
                // RTC alarms do not wake the device, so a firing that falls due while asleep is
                // delivered when the device next wakes.
                if (alarmManager != null) {
                    // 12秒后首次触发，之后每小时一次
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 12000L, AlarmManager.INTERVAL_HOUR, timerBroadcast);
                }
                kinfocClient.restartAutoPoster();
            } catch (Exception e) {
                // A failure here is only logged, and activity lifecycle tracking is still
                // registered below.
                Logger.logException(e);
            }
        }

        // Each init call registers a new ActivityTracker, so calling init twice adds a second
        // tracker.
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * 上报数据
     *
     * @param tableName 表名字
     * @param values    字段组合
     * @param urgent    是否立即上报
     */
    public static void report(String tableName, ContentValues values, boolean urgent) {
        InfocClient client = InfocClient.getInstance();
        // With reporting CLOSED the data is dropped, not held back for a later reopen.
        if (client.reportState == ReportState.CLOSED) {
            // 上报被关闭
            Logger.log("上报被关闭");
            return;
        }
        Logger.log("上报数据：tableName:" + tableName);

        ReportData data = new ReportData();
        if (urgent) {
            data.priority = 4; // 立即
        } else {
            data.priority = 1; // 普通上报
        }

        data.values = values; // 组织上报参数
        data.tableName = tableName;

        // Every accepted record goes through the client's post, whether or not it is urgent.
        client.post(data);
    }


    /**
     * 上报数据
     *
     * @param tableName 表名字
     * @param body      字段组合
     * @param urgent    是否立即上报
     */
    @Deprecated
    public static void reportString(String tableName, String body, boolean urgent) {
        // The body is parsed into ContentValues and then takes the same path as report, including
        // the CLOSED check.
        ContentValues values = ValuesParser.toContentValues(body);
        report(tableName, values, urgent);
    }

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channel) {
        InfocMain.channel = channel;
    }

    public static ReportPolicy getReportPolicy() {
        return reportPolicy;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static int getReportInterval() {
        return reportInterval;
    }

    /**
     * 获取上报开关
     */
    public static ReportState getReportState() {
        return InfocClient.getInstance().reportState;
    }

    /**
     * 设置上报开关
     *
     * @param context 调用此方法的当前进程的Context
     * @param state   新状态
     */
    public static void setReportState(Context context, ReportState state) {
        // state must not be null, because toString is called on it before any check.
        Logger.log("setReportState:" + state.toString());
        ReportState old = getReportState();
        // Setting the current state again changes nothing. The context argument is not used, and
        // the new state is kept only in memory.
        if (state == old) {
            return;
        }

        // 修改内存中的全局变量
        InfocClient kinfocClient = InfocClient.getInstance();
        kinfocClient.reportState = state;

        Logger.log("KinfocClient 开关状态：" + state.toString());
    }

    public static InfocListener getListener() {
        return listener;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebug() {
        return debug;
    }

    private static String onResumeAction = "sdk_onResume";
    private static String onPauseAction = "sdk_onPause";
}
