package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for JPush's JPushInterface (the push-message service, not served here): a plain local
 * version that only keeps whether push is stopped, in the SharedPreferences file "jpush".
 */
public class JPushInterface {

	public static void resumePush(Context context) {
		setStopped(context, false);
	}

	public static void stopPush(Context context) {
		setStopped(context, true);
	}

	private static void setStopped(Context context, boolean stopped) {
		context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putBoolean("push_stopped", stopped).commit();
	}
}
