/*
 * Callback pair for a two-button dialog: ok for the positive button, cancel for the negative one.
 */
package com.solnonix.qzsport.lsn;

/**
 * 对话框按钮回调
 */
public interface DialogCallBack {

	void ok();

	void cancel();
}
