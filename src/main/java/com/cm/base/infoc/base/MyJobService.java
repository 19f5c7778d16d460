/*
 * JobScheduler service that uploads cached report data. onStartJob starts an UploadTask and
 * returns true, so the job stays open until jobFinished is called. The task runs
 * InfocClient.upload off the main thread and finishes the job from the upload's completion
 * callback.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.util.Logger;

/**
 * 通过JobScheduler触发缓存数据的上报
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

    private UploadTask uploadTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log("onStartJob");
        uploadTask = new UploadTask();
        uploadTask.execute(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log("onStopJob");
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        // Returning true asks the system to reschedule the job that was stopped.
        return true;
    }

    final class UploadTask extends AsyncTask<JobParameters, Void, Void> {
        @Override
        protected final Void doInBackground(JobParameters... params) {

            final JobParameters parameters = params[0];

            final InfocClient client = InfocClient.getInstance();
            // A null context means init has not run. The job is finished with a reschedule request
            // so it is tried again later.
            if (client.context == null) {
                Logger.error("初始化失败，关闭jobschedule");
                jobFinished(parameters, true);
                return null;
            }

            Logger.log("jobschedule事件检查缓存数据");
            client.upload(new UploadCallback() {
                @Override
                public void onComplete() {
                    Logger.log("jobschedule执行上报完成");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7.0+系统
                        // On Android 7.0 and above the job asks to be rescheduled, and the auto
                        // poster is restarted after each completed upload.
                        jobFinished(parameters, true); // 参数2是是否需要reschedule任务
                        client.restartAutoPoster();
                    } else { // 7.0以下系统
                        jobFinished(parameters, false);
                    }
                }
            });

            return null;
        }
    }
}
