/*
 * Enum whose only constant is All.
 */
package com.cm.base.infoc.model;

/**
 * 上报策略
 */
public enum ReportPolicy {
    All
}
