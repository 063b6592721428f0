package com.netease.ntunisdk.base.utils;

/**
 * Called once per wget, on that request's background thread.
 */
public interface WgetDoneCallback {
    /** The body of the answer, or null when the request failed. */
    void ProcessResult(String result);
}
