/*
 * Walks the app's start-up under Robolectric with native graphics so views really draw. start()
 * brings up the server and binds the step and GPS services through SystemPart, then launches the
 * launcher activity and gives it two seconds of main-looper time. It then launches the activity
 * that screen started and delivers the queued started-service intents. The static server and
 * delivered fields are shared with HomeTest, which imports these helpers, and stop() in each
 * teardown leaves no server running for the next reset.
 */
package com.solnonix.qzsport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solnonix.SystemPart;
import com.solnonix.android.sdk.step.StepService;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.gpstracker.GPSLoggerService;
import com.solnonix.qzsport.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sportserver.SportServer;

/**
 * The app's start: does the system's part (a device id, step and GPS logging services,
 * started-service intents, the server stand-in), opens the launcher activity, follows it to the home screen and
 * prints what the home screen shows (screenshot in ${build.dir}/screenshots/home.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Static so that either class's teardown can shut it down; null whenever no server is running.
	 */
	static SportServer server;
	/** started-service intents delivered once the home screen was up */
	static int delivered;

	@Before
	public void setUp() {
		SystemPart.reset();
	}

	@After
	public void tearDown() {
		stop();
	}

	/**
	 * The null check and reset let tearDown run after a test that never called start(), and let it
	 * run twice without stopping a server again.
	 */
	static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Order matters: the server and bindings are in place before any activity is built, and
	 * started-service intents are delivered only after the home screen exists, which is the count
	 * kept in delivered.
	 */
	static MainActivity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = SystemPart.startServer();
		SystemPart.bind(StepService.class);
		SystemPart.bind(GPSLoggerService.class);
		Activity welcome = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Two seconds of looper time let the welcome screen's delayed work run; without it there
		// is no next started activity and launch would get nothing to build.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MainActivity main = (MainActivity) launch(shadowOf(welcome).getNextStartedActivity());
		delivered = SystemPart.deliverStarted();
		return main;
	}

	/** Creates and shows the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static Activity launch(Intent intent) throws Exception {
		// The class is looked up from the intent's component, so any explicit intent works,
		// including the package manager's launch intent; an intent without a component throws
		// here.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Work the activity posted while it was set up runs before the caller inspects it.
		SystemPart.idle();
		return activity;
	}

	/**
	 * The id must name a TextView in the activity's layout, otherwise the cast or the getText call
	 * throws.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void run() throws Exception {
		MainActivity main = start();
		System.out.println("home: " + text(main, R.id.sc_steps_tv) + " | " + text(main, R.id.sc_cal_tv) + " | "
				+ text(main, R.id.sc_distance_tv));
		View root = main.getWindow().getDecorView();
		// The decor view was laid out during setup, so its width and height are the window's; a
		// zero size would make createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// When build.dir is not set the file goes to target/screenshots/home.png, relative to the
		// working directory.
		File out = new File(System.getProperty("build.dir", "target"), "screenshots/home.png");
		out.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		// compress returns false when writing fails, which fails the test before the path is
		// printed; the quality of 100 does not matter for PNG.
		assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
		fos.close();
		System.out.println("screenshot: " + out.getAbsolutePath());
	}
}
