/*
 * Callback for requests: onComplete for replies and sync results, onInternError for local failures
 * such as I/O errors.
 */
package com.solnonix.android.sdk.lsn;

/**
 * 网络请求回调
 */
public interface OnResponseListener<T> {

	void onComplete(boolean isOK, T result, int code, String errMsg);

	void onInternError(int errorCode, String errorMessage);
}
