/*
 * Talks to the sport server over HTTP. Every request URL is getServerUrl() plus a relative path
 * with query parameters, and send() performs the GET or POST and collects the reply text. doLogin,
 * doUpdateAppVersion and doUpdateProfile go through execute(), which runs send() on the
 * NetThreadManager pool and reports through OnResponseListener on that pool thread. uploadData and
 * downloadData go through request(), which blocks the caller and turns any non-200 status into an
 * IOException. Login stores the returned user ID via SharedPreferenceUtil, and later uploads and
 * downloads read that stored ID; before a login they send an empty user parameter.
 */
package com.solnonix.android.sdk;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.solnonix.android.sdk.db.UserInfo;
import com.solnonix.android.sdk.lsn.OnResponseListener;
import com.solnonix.android.sdk.utils.LogUtil;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器的通讯：登录、上传、下载、个人信息、版本检查。
 * 服务器地址取资源server_url，默认SharedPreferences中的server_url可以覆盖它。
 */
public class NetManager {

	private static final String TAG = "NetManager";

	/**
	 * Created lazily by getInstance and kept for the process; it holds the application context
	 * rather than the caller's context.
	 */
	private static NetManager instance = null;

	private Context mContext;

	/**
	 * The passed context is used only on the first call; later calls ignore it and return the
	 * existing instance.
	 */
	public static NetManager getInstance(Context context) {
		if (instance == null) {
			instance = new NetManager(context.getApplicationContext());
		}
		return instance;
	}

	private NetManager(Context context) {
		mContext = context;
	}

	/**
	 * 服务器地址，以"/"结尾
	 */
	public String getServerUrl() {
		// A non-empty server_url in the default preferences overrides the packaged resource; an
		// empty string is treated like no value.
		String url = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString("server_url", null);
		if (TextUtils.isEmpty(url)) {
			url = mContext.getString(R.string.server_url);
		}
		// Appending the slash lets paths such as "login?..." be concatenated directly; a base
		// ending in "api" becomes "api/".
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * 登录，目前只支持设备ID登录(CommonType.DEVICEID)；成功后保存用户ID，result为用户ID
	 */
	public void doLogin(int loginType, final OnResponseListener<String> lsn) {
		// ANDROID_ID is the identity sent to the server; encode() turns a null ID into an empty
		// parameter.
		String deviceId = Settings.Secure.getString(
				mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null body makes send() issue a GET.
		execute("login?type=" + loginType + "&device=" + encode(deviceId),
				null, new OnResponseListener<String>() {

					@Override
					public void onComplete(boolean isOK, String result,
							int code, String errMsg) {
						String userId = null;
						if (isOK) {
							try {
								// A 200 reply without a string userId field is turned into a
								// failure here, so lsn sees isOK true only when the ID was parsed
								// and saved; the result passed on is the ID, not the raw JSON.
								userId = new JSONObject(result).getString("userId");
								SharedPreferenceUtil.setLoginUser(mContext, userId);
							} catch (JSONException e) {
								isOK = false;
								errMsg = e.toString();
							}
						}
						if (lsn != null) {
							lsn.onComplete(isOK, userId, code, errMsg);
						}
					}

					@Override
					public void onInternError(int code, String errMsg) {
						if (lsn != null) {
							lsn.onInternError(code, errMsg);
						}
					}
				});
	}

	/**
	 * 取服务器上的版本信息，result为AppUpdate的JSON文本
	 */
	public void doUpdateAppVersion(OnResponseListener<String> lsn) {
		execute("version", null, lsn);
	}

	/**
	 * 上传个人信息；userId为null时用当前登录的用户
	 */
	public void doUpdateProfile(UserInfo userInfo, String userId,
			OnResponseListener<String> lsn) {
		// Falls back to the stored login user, which is an empty string when nobody is logged in.
		if (userId == null) {
			userId = SharedPreferenceUtil.getLoginUser(mContext);
		}
		try {
			JSONObject json = new JSONObject();
			json.put("height", userInfo.height);
			json.put("weight", userInfo.weight);
			json.put("age", userInfo.age);
			json.put("gender", userInfo.gender);
			// The profile always uses key "0" and time 0, so every profile upload for a user
			// carries the same key.
			execute(uploadPath(userId, "profile", "0", 0), json.toString(), lsn);
		} catch (JSONException e) {
			// JSON errors are reported as an internal error with code -1, the same code execute()
			// uses for I/O failures.
			if (lsn != null) {
				lsn.onInternError(-1, e.toString());
			}
		}
	}

	/**
	 * 上传当前用户的一条记录（同步调用，在工作线程中用）；同一kind下key相同的记录被替换
	 */
	public void uploadData(String kind, String key, long time, String json)
			throws IOException {
		// Runs on the calling thread; a non-200 status surfaces as an IOException from request().
		request(uploadPath(SharedPreferenceUtil.getLoginUser(mContext), kind,
				key, time), json);
	}

	/**
	 * 下载当前用户time在[start, end]内的记录（同步调用），返回JSON数组文本
	 */
	public String downloadData(String kind, long start, long end)
			throws IOException {
		// start and end are sent as raw millisecond values; only the user is URL-encoded.
		return request("download?user="
				+ encode(SharedPreferenceUtil.getLoginUser(mContext))
				+ "&kind=" + kind + "&start=" + start + "&end=" + end, null);
	}

	private String uploadPath(String userId, String kind, String key, long time) {
		return "upload?user=" + encode(userId) + "&kind=" + kind + "&key="
				+ encode(key) + "&time=" + time;
	}

	/**
	 * Queues the request on the shared pool and returns at once; the listener is invoked on the
	 * pool thread, not the main thread.
	 */
	private void execute(final String path, final String body,
			final OnResponseListener<String> lsn) {
		NetThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				StringBuilder text = new StringBuilder();
				try {
					int code = send(path, body, text);
					if (lsn != null) {
						// Only HTTP 200 counts as success; for any other status the reply text is
						// passed both as result and as errMsg, so for example a 404 body reaches
						// the listener twice.
						boolean isOK = code == HttpURLConnection.HTTP_OK;
						lsn.onComplete(isOK, text.toString(), code,
								isOK ? null : text.toString());
					}
				} catch (IOException e) {
					// Connection and read failures never reach onComplete; they go to
					// onInternError with code -1.
					LogUtil.e(TAG, path + ": " + e.toString());
					if (lsn != null) {
						lsn.onInternError(-1, e.toString());
					}
				}
			}
		});
	}

	private String request(String path, String body) throws IOException {
		StringBuilder text = new StringBuilder();
		int code = send(path, body, text);
		if (code != HttpURLConnection.HTTP_OK) {
			// The error body is folded into the message, e.g. "version: HTTP 500 " followed by the
			// server's text.
			throw new IOException(path + ": HTTP " + code + " " + text);
		}
		return text.toString();
	}

	/**
	 * 发出请求(有body时POST)，应答文本写入text，返回HTTP状态码
	 */
	private int send(String path, String body, StringBuilder text)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl()
				+ path).openConnection();
		try {
			// 10 seconds to connect and 30 seconds between reads; exceeding either throws an
			// IOException subclass, which execute() and request() both handle as failure.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any non-null body, even an empty one, switches to POST with a JSON content type;
			// null keeps the default GET.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Statuses of 400 and above are read from the error stream so the server's error text
			// is still captured; a null error stream leaves text empty.
			InputStream in = code < 400 ? conn.getInputStream() : conn
					.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					bytes.write(buf, 0, len);
				}
				in.close();
				// All bytes are collected before decoding so a multibyte UTF-8 character split
				// across two 4096-byte reads is decoded correctly.
				text.append(bytes.toString("UTF-8"));
			}
			return code;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * null becomes "" so URLs never contain the literal text null; the catch is required because
	 * this URLEncoder overload declares UnsupportedEncodingException.
	 */
	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
