/*
 * Callbacks for a request's start, its raw-byte success with header and status, or its error.
 */
package com.weldebex.community.http;

/**
 * 请求回调监听
 */
public interface LoadListener {

    public void onSuccess(byte[] data, String header, int statusCode);

    public void onError(String errMsg, String contentId, int statusCode);

    public void onStart();

}
