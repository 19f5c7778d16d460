/*
 * Counts started activities and, once a stop brings the count back to zero, asks InfocClient to
 * upload its cache with no callback; only the start and stop callbacks act.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 统计前台Activity，应用切到后台时上报缓存数据
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Raised on each start and lowered on each stop; e.g. A starts (1), B starts (2), A stops (1),
     * B stops (0) and the upload runs.
     */
    private int startedCount;

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            InfocClient.getInstance().upload(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
