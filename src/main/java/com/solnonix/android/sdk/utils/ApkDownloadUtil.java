/*
 * Downloads a URL into the app's files directory on its own thread once start() is called. On
 * success it posts MSG_DOWNLOAD_FINISH to the given handler with the absolute file path as obj. On
 * a non-200 status or any exception it only logs, deleting a partial file in the exception case,
 * so the handler receives no message on failure.
 */
package com.solnonix.android.sdk.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在线程中下载安装包到应用的files目录，完成后向handler发送消息34849，obj为文件路径
 */
public class ApkDownloadUtil extends Thread {

	/**
	 * The what value of the finish message; handlers compare against this constant.
	 */
	public static final int MSG_DOWNLOAD_FINISH = 34849;

	private Context mContext;
	private String mUrl;
	private String mFileName;
	private Handler mHandler;

	public ApkDownloadUtil(Context context, String url, String fileName,
			Handler handler) {
		mContext = context;
		mUrl = url;
		mFileName = fileName;
		mHandler = handler;
	}

	@Override
	public void run() {
		File file = new File(mContext.getFilesDir(), mFileName);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Non-200 replies return before the file is opened, so no file is written for them.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.e("ApkDownloadUtil", "download failed: " + conn.getResponseCode());
				return;
			}
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				// Streams are closed before the message is posted, so the handler is only told
				// about a fully written file.
				out.close();
				in.close();
			}
			mHandler.obtainMessage(MSG_DOWNLOAD_FINISH, file.getAbsolutePath())
					.sendToTarget();
		} catch (Exception e) {
			LogUtil.e("ApkDownloadUtil", e.toString());
			// Removes a partially written file; the finish message is not sent.
			file.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
