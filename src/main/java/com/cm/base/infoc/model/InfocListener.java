package com.cm.base.infoc.model;

/**
 * 上报SDK回调，由应用在初始化时传入
 */
public interface InfocListener {
}
