/*
 * Buffers report records in memory and posts them as one HTTP body, with every cache change and
 * every send run as a task on a single ConsumerQueue thread, so callers on any thread only
 * enqueue. post appends a record, trims the cache and sends at once for priority 4; upload and the
 * broadcast receiver enqueue a send followed by an optional callback. restartAutoPoster schedules
 * MyJobService through JobScheduler. Product name, global values, cache limit and URL are read
 * from InfocConfig each time a task runs.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.cm.base.infoc.InfocMain;
import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.model.ReportData;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Map;

/**
 * 上报客户端：缓存、上报都在同一个消费线程上执行，缓存无需加锁，网络请求不在主线程
 */
public class InfocClient {
    private static final InfocClient instance = new InfocClient();
    private static final int JOB_ID = 8707;

    public Context context;
    public Handler handler;
    public boolean autoPostEnabled = true;
    public ReportState reportState = ReportState.OPEN;

    /**
     * 网络变化、语言变化及定时广播都触发上报
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("onReceive:" + intent.getAction());
            upload(null);
        }
    };

    /**
     * Ordered oldest first, so trimming removes from the head and the body lists records in report
     * order.
     */
    private final LinkedList<ReportData> cache = new LinkedList<ReportData>();
    private final ConsumerQueue<Runnable> tasks;

    private InfocClient() {
        ConsumerQueue.ConsumerHolder<Runnable> holder = new ConsumerQueue.ConsumerHolder<Runnable>();
        holder.consumer = new ConsumerQueue.Consumer<Runnable>() {
            @Override
            public void accept(Runnable task) {
                // 异常会结束消费线程，且不会再启动新线程
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger.logException(e);
                }
            }
        };
        tasks = holder.build();
    }

    public static InfocClient getInstance() {
        return instance;
    }

    public void post(final ReportData data) {
        // When disabled the record is dropped here and never reaches the cache.
        if (!InfocMain.isEnabled()) {
            return;
        }
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                cache.add(data);
                // The limit is read at run time; e.g. with a limit of 2 and cache [t1, t2], adding
                // t3 leaves [t2, t3]. A limit of 0 or less empties the cache, new record included.
                while (cache.size() > InfocConfig.getInstance().maxCacheSize) {
                    cache.removeFirst(); // 缓存满时丢弃最早的数据
                }
                // Priority 4 flushes the whole cache, not just this record, so earlier normal
                // records go out in the same body.
                if (data.priority == 4) {
                    send();
                }
            }
        });
    }

    public void upload(final UploadCallback callback) {
        // Queued behind every earlier post, so the send covers all records offered before this
        // call.
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                send();
                if (callback != null) {
                    // Runs on the consumer thread after send, whatever its outcome, including an
                    // empty cache or a failed request.
                    callback.onComplete();
                }
            }
        });
    }

    public void restartAutoPoster() {
        // Needs context set first, since getSystemService is called on it.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class));
        // Minutes to milliseconds as a long; e.g. 30 gives 1,800,000 ms.
        long interval = InfocMain.getReportInterval() * 60000L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7.0+系统：一次性任务，MyJobService执行后再次调度
            builder.setMinimumLatency(interval);
        } else {
            builder.setPeriodic(interval);
        }
        // Scheduling under the same JOB_ID replaces any pending job with that id, so repeated
        // calls leave one job.
        scheduler.schedule(builder.build());
    }

    /**
     * 把缓存数据一行一条POST到上报服务器，成功后清空缓存，失败则保留到下次上报
     */
    private void send() {
        // No request is made, so an upload on an empty cache only fires the callback.
        if (cache.isEmpty()) {
            return;
        }
        try {
            InfocConfig config = InfocConfig.getInstance();
            StringBuilder body = new StringBuilder();
            // One line per record: product, table, global values, then the record's own values,
            // each key and value URL-encoded; e.g. product demo, table t, global ver=1 and a="1 2"
            // give product=demo&table=t&ver=1&a=1+2.
            for (ReportData data : cache) {
                body.append("product=").append(encode(config.productName))
                        .append("&table=").append(encode(data.tableName));
                append(body, config.globalValues);
                append(body, data.values);
                body.append('\n');
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(config.reportUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getResponseCode waits for the server's reply, so the cache is cleared only once the
            // server answered 200.
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_OK) {
                cache.clear();
            } else {
                // Any other status keeps every record, so the next send repeats these lines plus
                // newer ones.
                Logger.error("上报失败：HTTP " + code);
            }
        } catch (Exception e) {
            // Network or encoding errors are logged and also leave the cache as it was.
            Logger.logException(e);
        }
    }

    private static void append(StringBuilder body, ContentValues values) throws Exception {
        // A null set adds nothing, so a record without values still sends product and table.
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            body.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
    }

    private static String encode(Object value) throws Exception {
        // String.valueOf turns a null value into the text null before encoding.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
