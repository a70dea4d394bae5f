/*
 * Builds, shows and returns a two-button AlertDialog that forwards the button taps to a
 * DialogCallBack.
 */
package com.solnonix.qzsport.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solnonix.qzsport.lsn.DialogCallBack;

/**
 * 提示对话框
 */
public class DialogUtil {

	/**
	 * The dialog is already showing when it is returned; callBack must be non-null, or a button
	 * tap throws.
	 */
	public static AlertDialog createDialog(Context context, String title, String msg,
			final DialogCallBack callBack, String okText, String cancelText) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.ok();
					}
				}).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.cancel();
					}
				}).create();
		dialog.show();
		return dialog;
	}
}
