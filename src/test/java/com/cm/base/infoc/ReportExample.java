/*
 * Runs the SDK the way an app would and prints Logger output to standard out: it sets a global
 * value, reports one urgent and two normal records, then asks for an upload and waits up to 30
 * seconds. With nothing listening at InfocConfig's default reportUrl each send fails, is logged
 * and keeps the records, yet the callback still fires.
 */
package com.cm.base.infoc;

import android.content.ContentValues;

import com.cm.base.infoc.base.InfocClient;
import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.model.InfocListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's use of the SDK, under Robolectric, against the stand-in server (stubs/ReportServer.java):
 * mvn -q test -Dtest=ReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out; // Logger's output
        InfocMain.setDebug(true);
        ContentValues globals = new ContentValues();
        globals.put("uuid", "example-device");
        InfocMain.init(RuntimeEnvironment.getApplication(), "example_app", globals, 100, new InfocListener() {
        });

        ContentValues start = new ContentValues();
        start.put("launch", "cold");
        InfocMain.report("app_start", start, true); // sent at once
        ContentValues view = new ContentValues();
        view.put("page", "home");
        InfocMain.report("page_view", view, false); // waits for the upload
        // Parsed into button=ok and count=1, both kept as strings.
        InfocMain.reportString("click", "button=ok&count=1", false);

        final CountDownLatch done = new CountDownLatch(1);
        InfocClient.getInstance().upload(new UploadCallback() {
            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        // Nothing is asserted; the test only prints whether the callback arrived in time.
        System.out.println(done.await(30, TimeUnit.SECONDS) ? "upload finished" : "upload timed out");
    }
}
