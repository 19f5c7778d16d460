/*
 * Two-value switch held in InfocClient.reportState; the tests show CLOSED stops reports from being
 * sent.
 */
package com.cm.base.infoc.model;

/**
 * 上报开关
 */
public enum ReportState {
    OPEN, CLOSED
}
