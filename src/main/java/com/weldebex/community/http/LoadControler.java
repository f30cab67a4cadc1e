/*
 * Declares the single cancel operation callers use to abort a request.
 */
package com.weldebex.community.http;

/**
 * 提供中断请求功能
 */
public interface LoadControler {
    public void cancel();
}
