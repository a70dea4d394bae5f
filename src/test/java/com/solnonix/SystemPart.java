package com.solnonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sportserver.SportServer;

/**
 * Does the system's part under Robolectric: creates services and hands their binders to
 * bindService, delivers started-service intents (explicit or by action) to the created services,
 * gives the device an id, runs the server stand-in for the app, and clears the app's singletons
 * that outlive a test's Application.
 */
public final class SystemPart {

	/** Static "Class#field" singletons kept across tests by the sandbox; reset() clears them. */
	private static final String[] SINGLETONS = {
			"com.solnonix.android.sdk.db.DBManager#instance",
			"com.solnonix.android.sdk.NetManager#instance",
			"com.solnonix.android.sdk.utils.NotifyManager#instance",
			"com.solnonix.qzsport.utils.NotifyManager#instance",
			"com.solnonix.android.sdk.step.Pedometer#mInstance",
			"com.solnonix.android.sdk.utils.Device#device",
			"com.solnonix.qzsport.utils.TTSHelper#instance",
			"com.solnonix.qzsport.QzSportApplication#slidingMenu",
	};

	private static final Map<String, Service> services = new HashMap<String, Service>();

	private SystemPart() {
	}

	public static void reset() {
		services.clear();
		for (String entry : SINGLETONS) {
			String[] parts = entry.split("#");
			try {
				ReflectionHelpers.setStaticField(Class.forName(parts[0]), parts[1], null);
			} catch (ClassNotFoundException e) {
				// not written yet
			}
		}
	}

	/** Creates the service as the system would and answers bindService with its binder. */
	public static <T extends Service> T bind(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(cls).create().get();
		// as Android: onServiceDisconnected only when the service's process dies, not on unbindService
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		Intent intent = new Intent(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
		// the default above answers any intent; this keeps each bound service's own intent its own
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
		services.put(cls.getName(), service);
		idle();
		return service;
	}

	/** Hands each intent passed to startService so far to the created service it names; returns how many. */
	public static int deliverStarted() {
		Application app = RuntimeEnvironment.getApplication();
		int delivered = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName cn = intent.getComponent();
			if (cn == null) {
				ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
				cn = ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
			}
			Service service = cn == null ? null : services.get(cn.getClassName());
			if (service != null) {
				service.onStartCommand(intent, 0, ++delivered);
			}
		}
		idle();
		return delivered;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the server stand-in on a free port, points the app at it and gives the device an id. */
	public static SportServer startServer() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		SportServer server = new SportServer(0);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		return server;
	}
}
