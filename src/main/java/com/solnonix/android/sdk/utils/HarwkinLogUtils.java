/*
 * Process-wide logger: each error() goes to LogUtil and, while Debug.WRITE_DEBUG is on, is also
 * buffered in memory with a millisecond timestamp. writeLog or flush appends the buffer to a file
 * on external storage and empties it only after a successful write, so a failed write keeps the
 * lines for the next attempt.
 */
package com.solnonix.android.sdk.utils;

import android.os.Environment;

import com.solnonix.android.sdk.Debug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 计步日志：输出到 LogUtil；Debug.WRITE_DEBUG 打开时另写入文件
 */
public class HarwkinLogUtils {

	private static final String TAG = "Harwkin";

	private static HarwkinLogUtils instance;

	private final StringBuilder buffer = new StringBuilder();

	public static synchronized HarwkinLogUtils getInstance() {
		if (instance == null) {
			instance = new HarwkinLogUtils();
		}
		return instance;
	}

	public void error(String msg) {
		error(TAG, msg);
	}

	/**
	 * Synchronized like writeLog, so lines appended during a write are neither lost nor split.
	 */
	public synchronized void error(String tag, String msg) {
		LogUtil.e(tag, msg);
		if (Debug.WRITE_DEBUG) {
			buffer.append(System.currentTimeMillis()).append(' ').append(tag).append(": ").append(msg).append('\n');
		}
	}

	/** 将缓存的日志写入文件 */
	public synchronized void writeLog() {
		if (!Debug.WRITE_DEBUG || buffer.length() == 0) {
			return;
		}
		File file = new File(Environment.getExternalStorageDirectory(), "qzsport_log.txt");
		try {
			FileWriter writer = new FileWriter(file, true);
			writer.write(buffer.toString());
			writer.close();
			buffer.setLength(0);
		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
		}
	}

	public void flush() {
		writeLog();
	}
}
