/*
 * Checks three utility APIs against fixed expected values under Robolectric: Pedometer's stride,
 * speed, distance and calorie formulas on a fresh instance, TTSHelper holding a prompt until its
 * engine reports it is ready, and ImImageViewUtil's subsample, view-size and scaling rules. Each
 * test stands alone. Only the speech test resets SystemPart's singletons first, so that the helper
 * builds a new engine.
 */
package com.solnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.solnonix.android.sdk.step.Pedometer;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.utils.ImImageViewUtil;
import com.solnonix.qzsport.utils.TTSHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The caller APIs' documented results (Pedometer formulas, TTSHelper, ImImageViewUtil). */
@RunWith(RobolectricTestRunner.class)
public class CallerApiTest {

	@Test
	public void pedometerFormulasAt170cmAnd60kg() {
		Pedometer p = new Pedometer();
		// A fresh Pedometer's figures fit a 170 cm, 60 kg profile. The stride is 0.85 m at 2.2
		// steps a second and 0.34 m at 0.8, and a frequency of 0 still gives 0.425 rather than 0.
		assertEquals(0.85, p.getStepLength(2.2f), 1e-4);
		assertEquals(0.34, p.getStepLength(0.8f), 1e-4);
		assertEquals(0.425, p.getStepLength(0f), 1e-4);
		// The expected 1.87 equals the 0.85 m stride times 2.2, so speed follows stride times
		// frequency.
		assertEquals(1.87, p.getSpeed(2.2f), 1e-3);
		assertEquals(270, p.getCalories(3600), 1e-3);
		assertEquals(26.16, p.getCaloriesByDis(1000), 1e-3);
		assertEquals(42.48, p.getCaloriesByDistance(1, 1000), 1e-3);
		assertEquals(61.67, p.getCaloriesByDistance(2, 1000), 1e-2);
		// 0.7735 m is 170 × 0.00455, the walk stride per step; StepServiceTest expects 0.8008 =
		// 176 × 0.00455 once a 176 cm profile is loaded.
		assertEquals(0.7735, p.getWalkDistanceFromSteps(), 1e-4);
		assertEquals(1.4086, p.getRunDistanceFromSteps(), 1e-4);
		// Worked out, 1.4086 × 60 × 1.036 / 1000 is about 0.0876.
		assertEquals(1.4086 * 60 * 1.036 / 1000, p.getRunCalorieFromSteps(), 1e-5); // a run step's stride
		assertEquals(0.3235, p.getCalorieFromDistance(5, 10), 1e-4);
		// A distance of 0 must give exactly 0, with no tolerance.
		assertEquals(0, p.getCalorieFromDistance(5, 0), 0);
		assertEquals(238.8, p.getRefCalorieFromDetail(25, 0, 1), 1e-3);
		// Worked out, (60 × 8.6 + 830) × 0.55 = 1346 × 0.55 = 740.3.
		assertEquals((60 * 8.6f + 830) * 0.55f, p.getRefCalorieFromDetail(40, 1, 9), 1e-3);
	}

	@Test
	public void firstVoicePromptIsSpokenOnceTheEngineHasStarted() {
		SystemPart.reset();
		Application app = RuntimeEnvironment.getApplication();
		TTSHelper.startSpeak(app, null, 8193);
		// getLastTextToSpeechInstance finds the engine that startSpeak just built, because reset
		// cleared the helper's cached instance.
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(engine.getSpokenTextList().isEmpty()); // a starting engine drops what it is given
		// Reporting SUCCESS by hand plays the engine finishing start-up; the prompt held since
		// startSpeak is then spoken exactly once.
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Arrays.asList(app.getString(R.string.voice_start_sporting)), engine.getSpokenTextList());
	}

	@Test
	public void imageSizesFollowTheirRules() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = 4000;
		opts.outHeight = 3000;
		// The expected 4 takes 4000×3000 down to 1000×750, inside the 1000×1000 bounds. 1400×1000
		// gets 1 even though its width is over the bound.
		assertEquals(4, ImImageViewUtil.calculateInSampleSize(opts, 1000, 1000));
		opts.outWidth = 1400;
		opts.outHeight = 1000;
		assertEquals(1, ImImageViewUtil.calculateInSampleSize(opts, 1000, 1000));

		View view = new View(RuntimeEnvironment.getApplication());
		// changView rewrites the view's existing layout params, so some must be set before it
		// runs.
		view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		// A ratio of 100 is very wide, so the width is capped at MAXWIDTH and the height bottoms
		// out at SMALLHEIGTH.
		ImImageViewUtil.changView(view, 100f);
		assertEquals(ImImageViewUtil.MAXWIDTH, view.getLayoutParams().width);
		assertEquals(ImImageViewUtil.SMALLHEIGTH, view.getLayoutParams().height);
		// A ratio of 0.5 is tall, so the height takes MAXHEIGHT and the width is half of it, but
		// never below SMALLWIDTH.
		ImImageViewUtil.changView(view, 0.5f);
		assertEquals(ImImageViewUtil.MAXHEIGHT, view.getLayoutParams().height);
		assertEquals(Math.max((int) (ImImageViewUtil.MAXHEIGHT * 0.5f), ImImageViewUtil.SMALLWIDTH), view.getLayoutParams().width);

		Bitmap big = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		Bitmap small = ImImageViewUtil.zoomImg(big, 20, 10, true);
		assertEquals(20, small.getWidth());
		assertEquals(10, small.getHeight());
		// Passing true makes zoomImg recycle the source bitmap, so callers must not use big
		// afterwards.
		assertEquals(true, big.isRecycled());
	}
}
