/*
 * Callback that InfocClient.upload invokes on its consumer thread after a send.
 */
package com.cm.base.infoc.callback;

/**
 * 上报完成回调，无论成功与否都会调用
 */
public interface UploadCallback {
    void onComplete();
}
