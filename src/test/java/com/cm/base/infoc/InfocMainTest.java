/*
 * Robolectric tests that drive InfocMain end to end against a local HttpServer started for each
 * test on a free port, capturing each POST body in a queue so assertions can compare exact lines.
 * InfocClient sends on its own thread, so the tests either wait in received, which blocks up to
 * ten seconds for the next body, or in uploadAndWait, which queues an upload behind all earlier
 * tasks and returns after its callback. setUp re-enables the SDK, reinitializes it with product
 * demo and ver=1, then flushes and discards anything earlier tests left behind.
 */
package com.cm.base.infoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cm.base.infoc.base.InfocClient;
import com.cm.base.infoc.base.InfocConfig;
import com.cm.base.infoc.base.MyJobService;
import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.model.InfocListener;
import com.cm.base.infoc.model.ReportState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InfocMainTest {
    /**
     * The three broadcasts init must register for; the last is a custom action string.
     */
    private static final String[] ACTIONS = {"android.net.conn.CONNECTIVITY_CHANGE",
            "android.intent.action.LOCALE_CHANGED", "com.cm.base.infoc.kinfoc.ActivityTimer"};

    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
    /**
     * Status the handler replies with; volatile because the test thread changes it while the
     * server thread reads it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build reportUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = status;
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    body.write(b);
                }
                // The body is queued before the response is sent, so by the time the client sees
                // its status code the body can already be polled.
                bodies.add(body.toString("UTF-8"));
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            }
        });
        server.start();
        InfocConfig.getInstance().reportUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // the singletons outlive each test's Application
        Field enabled = InfocMain.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        InfocClient.getInstance().handler = null;
        InfocClient.getInstance().reportState = ReportState.OPEN;
        app = RuntimeEnvironment.getApplication();
        InfocMain.init(app, "demo", values("ver", "1"), 10, new InfocListener() {
        });
        // Flushes records a previous test may have left in the cache, then drops what that sent,
        // so each test starts with no bodies.
        uploadAndWait();
        bodies.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    /** Uploads the cache and returns what reached the server, or null when nothing was sent. */
    private String uploadAndWait() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        InfocClient.getInstance().upload(new UploadCallback() {
            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        // Fails the test if the consumer thread doesn't reach the callback within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Non-blocking poll: the callback runs only after send returned and the server queues the
        // body before replying, so null here means no request was made.
        return bodies.poll();
    }

    private String received() throws InterruptedException {
        // Returns null after ten seconds without a body, which the tests read as nothing sent.
        return bodies.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void initRegistersAutoUploadOnceAndNeedsAListener() throws Exception {
        // A second init, after the one in setUp, must not register anything again.
        InfocMain.init(app, "demo", values("ver", "1"), 10, new InfocListener() {
        });

        assertEquals("demo", InfocConfig.getInstance().productName);
        int registered = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered += wrapper.getBroadcastReceiver() == InfocClient.getInstance().receiver ? 1 : 0;
        }
        // Three registrations of the same receiver after two inits show registration happens only
        // once.
        assertEquals(3, registered);
        for (String action : ACTIONS) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // 3,600,000 ms is one hour.
        assertEquals(3600000L, shadowOf(alarmManager).getNextScheduledAlarm().getIntervalMs());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // A minimum latency rather than a period shows the Android N or later branch ran; 30
        // minutes is 1,800,000 ms.
        assertEquals(30 * 60000L, scheduler.getAllPendingJobs().get(0).getMinLatencyMillis());

        // Init with a null listener disables the SDK, so the urgent report below never reaches the
        // cache and nothing is sent.
        InfocMain.init(app, "demo", values("ver", "1"), 10, null);
        InfocMain.report("t", values("a", "1"), true);
        assertFalse(InfocMain.isEnabled());
        assertNull(uploadAndWait());
    }

    @Test
    public void reportIsSentWhenUrgentKeptWhenNormalDroppedWhenClosed() throws Exception {
        InfocMain.report("t_normal", values("a", "1 2"), false);
        InfocMain.report("t_urgent", values("b", "x"), true);

        // The urgent report flushes the earlier normal one in the same body, oldest first, and the
        // space in "1 2" is encoded as +.
        assertEquals("product=demo&table=t_normal&ver=1&a=1+2\nproduct=demo&table=t_urgent&ver=1&b=x\n", received());

        // With reporting CLOSED even an urgent report makes no request.
        InfocMain.setReportState(app, ReportState.CLOSED);
        InfocMain.report("t_closed", values("a", "1"), true);
        assertNull(uploadAndWait());
        InfocMain.setReportState(app, ReportState.OPEN);
        InfocMain.report("t_open", values("a", "1"), true);
        assertTrue(received().contains("table=t_open"));
    }

    @Test
    public void reportStringParsesTheBody() throws Exception {
        // The segment without '=' is dropped and b splits at its first '=', so its value x=y is
        // encoded as x%3Dy.
        InfocMain.reportString("t", "a=1&skipped&b=x=y", true);

        assertEquals("product=demo&table=t&ver=1&a=1&b=x%3Dy\n", received());
    }

    @Test
    public void globalValuesAreOverwrittenAndNullIgnored() throws Exception {
        ContentValues globals = values("ver", "2");
        globals.put("uid", "u");
        // ver goes from 1 to 2 and uid is added; the null call afterwards changes nothing.
        InfocMain.addGlobalValues(app, globals);
        InfocMain.addGlobalValues(app, null);
        InfocMain.report("t", values("a", "1"), true);

        String line = received();
        assertTrue(line, line.contains("&ver=2") && line.contains("&uid=u") && !line.contains("ver=1"));
    }

    @Test
    public void debugIsReadBackAsSet() {
        InfocMain.setDebug(true);
        assertTrue(InfocMain.isDebug());
        InfocMain.setDebug(false);
        assertFalse(InfocMain.isDebug());
    }

    @Test
    public void eachBroadcastUploadsTheCache() throws Exception {
        for (String action : ACTIONS) {
            InfocMain.report(action, values("a", "1"), false);
            // Each record is named after the action, so the line sent proves which broadcast
            // caused the upload.
            app.sendBroadcast(new Intent(action));
            // Runs the main looper so the registered receiver's onReceive actually executes.
            shadowOf(Looper.getMainLooper()).idle();

            String line = received();
            assertTrue(action + ": " + line, line != null && line.contains(action));
        }
    }

    @Test
    public void jobUploadsTheCacheAndReschedules() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Removes the job scheduled in setUp so the count below shows only the rescheduled one.
        scheduler.cancelAll();
        MyJobService service = Robolectric.setupService(MyJobService.class);
        InfocMain.report("t_job", values("a", "1"), false);

        // true means the job keeps running after onStartJob returns, its upload finishing on the
        // consumer thread.
        assertTrue(service.onStartJob(null));
        assertTrue(received().contains("table=t_job"));
        // Returns only after the job's own queued upload has completed, so its finish flags are
        // set before they are checked.
        uploadAndWait(); // queued behind the job's upload
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(1, scheduler.getAllPendingJobs().size());

        InfocClient client = InfocClient.getInstance();
        client.context = null; // before init
        service = Robolectric.setupService(MyJobService.class);
        service.onStartJob(null);
        // Polls up to 200 times at 50 ms, ten seconds in all, since the job finishes on another
        // thread.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        // Even without a context the job still asks to be rescheduled.
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void goingToBackgroundUploadsTheCache() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        InfocMain.report("t_background", values("a", "1"), false);
        // Stopping the only started activity brings the started count to zero, which uploads the
        // normal record.
        controller.pause().stop();

        assertTrue(received().contains("table=t_background"));
    }

    @Test
    public void cacheDropsTheOldestAndKeepsRecordsAfterAFailedUpload() throws Exception {
        InfocConfig.getInstance().maxCacheSize = 2;
        InfocMain.report("t1", values("a", "1"), false);
        InfocMain.report("t2", values("a", "1"), false);
        status = 500;
        // With a limit of 2, t3 pushes out t1, leaving [t2, t3]; being urgent it sends both, and
        // the 500 keeps them cached.
        InfocMain.report("t3", values("a", "1"), true);
        String failed = received();
        status = 200;

        assertFalse(failed.contains("table=t1"));
        // The retry with status 200 sends the very same two lines and clears the cache.
        assertEquals(failed, uploadAndWait());
        // Nothing is left, so no request is made.
        assertNull(uploadAndWait());
    }
}
