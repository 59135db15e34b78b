/*
 * Drives the real MainActivity under Robolectric through the Start helpers and compares the text
 * that Start.screen builds after each action. start() registers a shadow light sensor before the
 * activity is built, meter() also switches measuring on and sends one reading, and every action
 * ends with Start.frames so the drums have scrolled and settled before anything is read. Turns are
 * synthesized as touch events on the drum's inner scrolling view. Apart from the test without a
 * sensor, every test begins with start() or meter().
 */
package jp.renbelia.lightmeterfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import jp.renbelia.drumcontrol.DrumControl;

@RunWith(RobolectricTestRunner.class)
public class LightMeterTest {
	/**
	 * JUnit builds a fresh instance for each test, so each test gets its own sensor.
	 */
	Sensor mSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
	/**
	 * Kept so a test can destroy the activity and then check that the sensor listener is gone.
	 */
	ActivityController<MainActivity> mController;

	MainActivity start() {
		// The sensor must exist before setup; the test without one shows that the activity then
		// warns and registers no listener.
		shadowOf(Start.sensorManager()).addSensor(mSensor);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = mController.get();
		Start.frames(activity);
		return activity;
	}

	/** Starts, switches measuring on and sends one reading. */
	MainActivity meter(float lux) {
		MainActivity activity = start();
		activity.mMeasuringButton.performClick();
		Start.light(mSensor, lux);
		Start.frames(activity);
		return activity;
	}

	/**
	 * Drum, its first child group, that group's first child, then its first child: the view that
	 * takes touches. This depends on DrumControl's hierarchy, and both turn and assertCentred rely
	 * on it.
	 */
	static View scrollView(DrumControl drum) {
		return ((ViewGroup) ((ViewGroup) drum.getChildAt(0)).getChildAt(0)).getChildAt(0);
	}

	/** A user's turn by the given number of items: touch down, move, release after ms. */
	static void turn(MainActivity activity, DrumControl drum, float items, long ms) {
		View scroll = scrollView(drum);
		// A positive count moves the finger up by that many row heights, taken from the label with
		// id 0, which advances the position; 2.3 with row height h moves from y 100 to 100 − 2.3h.
		float dy = items * drum.findViewById(0).getHeight();
		long t = SystemClock.uptimeMillis();
		float[] ys = { 100, 100 - dy / 2, 100 - dy, 100 - dy };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The last move comes at 20 ms, so a large ms leaves the finger resting before release,
		// while ms = 30 lifts it 10 ms after the last move, which is what makes the fling test
		// carry further.
		long[] times = { t, t + 10, t + 20, t + ms };
		for (int i = 0; i < 4; i++) {
			MotionEvent event = MotionEvent.obtain(t, times[i], actions[i], 10, ys[i], 0);
			scroll.dispatchTouchEvent(event);
			event.recycle();
		}
		Start.frames(activity);
	}

	/** The label at the drum's position sits exactly at the centre, under the lens. */
	static void assertCentred(DrumControl drum) {
		View scroll = scrollView(drum);
		View label = drum.findViewById(drum.getPosition());
		// Allows one pixel of error from integer halving.
		assertEquals(label.getTop() + label.getHeight() / 2, scroll.getScrollY() + scroll.getHeight() / 2, 1);
	}

	static void assertTitleColors(MainActivity activity, int iso, int aperture, int shutter) {
		assertEquals(iso, activity.mIsoText.getCurrentTextColor());
		assertEquals(aperture, activity.mApertureText.getCurrentTextColor());
		assertEquals(shutter, activity.mShutterText.getCurrentTextColor());
	}

	// Job 1
	@Test
	public void startsAtIso100F56T60InAperturePriority() {
		MainActivity activity = start();
		assertEquals("lux   EV   ISO 100  F 5.6  T 60", Start.screen(activity));
		assertEquals("ISO F T", activity.mIsoText.getText() + " " + activity.mApertureText.getText() + " " + activity.mShutterText.getText());
		// In aperture priority the shutter title takes the second colour and the other two titles
		// the main one.
		assertTitleColors(activity, activity.mIsoTextColor, activity.mApertureTextColor, activity.mShutterTextColor2);
		for (int id : new int[] { R.id.textLuxValue, R.id.textEvValue, R.id.measuringButton, R.id.adView }) {
			assertTrue(activity.findViewById(id).isShown());
		}
		assertTrue(activity.mIsoText.isShown());
	}

	// Job 2
	@Test
	public void withoutLightSensorWarnsAndRegistersNoListener() {
		// No sensor is added here, so start() is not used.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.sensor_warning), shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertTrue(shadowOf(Start.sensorManager()).getListeners().isEmpty());
	}

	// Job 3
	@Test
	public void readingSetsLuxAndEvAndMovesTheFreeShutter() {
		// 2560 lux shows EV 10.0 at ISO 100, and with F 5.6 held the shutter follows from 60 to
		// 30.
		MainActivity activity = meter(2560);
		assertEquals("lux  2560  EV 10.0  ISO 100  F 5.6  T 30", Start.screen(activity));
		assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Even a 0 lux reading must leave the shutter drum on a centred label, here 30".
		Start.light(mSensor, 0);
		Start.frames(activity);
		assertEquals(" 30\"", Start.label(activity.mShutterControl));
		assertCentred(activity.mShutterControl);
		mController.destroy();
		assertTrue(shadowOf(Start.sensorManager()).getListeners().isEmpty());
	}

	@Test
	public void measuringOffHoldsTheScreenAndOnRecomputesFromTheLastReading() {
		MainActivity activity = meter(2560);
		// Switches measuring off; the 5120 reading that follows must not change the screen until
		// measuring is on again.
		activity.mMeasuringButton.performClick();
		Start.light(mSensor, 5120);
		Start.frames(activity);
		assertEquals("lux  2560  EV 10.0  ISO 100  F 5.6  T 30", Start.screen(activity));
		activity.mMeasuringButton.performClick();
		Start.frames(activity);
		// Recomputed from the held 5120 lux: one doubling over 2560 gives EV 11.0 and a shutter
		// one stop faster, 60.
		assertEquals("lux  5120  EV 11.0  ISO 100  F 5.6  T 60", Start.screen(activity));
	}

	// Job 4
	@Test
	public void turningIsoRecomputesEvAndMovesTheShutter() {
		MainActivity activity = meter(2560);
		// One item up takes ISO 100 to 200, which raises EV by one, so the shutter moves from 30
		// to 60.
		turn(activity, activity.mIsoControl, 1, 300);
		assertEquals("lux  2560  EV 11.0  ISO 200  F 5.6  T 60", Start.screen(activity));
	}

	// Job 5
	@Test
	public void turningTheApertureReturnsToAperturePriorityAndMovesTheShutter() {
		MainActivity activity = meter(2560);
		// From T 30 at EV 10, −1 gives T 60 and F 4.0 in shutter priority; the aperture turn of
		// two then gives F 8, and the shutter follows to 15 because 8² / 2^10 is 1/16.
		turn(activity, activity.mShutterControl, -1, 300);
		turn(activity, activity.mApertureControl, 2, 300);
		assertEquals("lux  2560  EV 10.0  ISO 100  F 8  T 15", Start.screen(activity));
		assertTitleColors(activity, activity.mIsoTextColor, activity.mApertureTextColor, activity.mShutterTextColor2);
	}

	// Job 6
	@Test
	public void turningTheShutterSwitchesToShutterPriorityAndMovesTheAperture() {
		MainActivity activity = meter(2560);
		// Two items toward faster speeds: 30 to 125, so the aperture opens to F 2.8, since 2.8² ≈
		// 2^10 / 128.
		turn(activity, activity.mShutterControl, -2, 300);
		assertEquals("lux  2560  EV 10.0  ISO 100  F 2.8  T 125", Start.screen(activity));
		assertTitleColors(activity, activity.mIsoTextColor, activity.mApertureTextColor2, activity.mShutterTextColor);
	}

	@Test
	public void theFollowingApertureStopsAtF1() {
		// 80 lux is EV 5.0; seven stops faster would need an aperture wider than f/1.0, so the
		// drum must stop at F 1.0, centred.
		MainActivity activity = meter(80);
		turn(activity, activity.mShutterControl, -7, 300);
		assertEquals("lux    80  EV 5.0  ISO 100  F 1.0  T 125", Start.screen(activity));
		assertCentred(activity.mApertureControl);
	}

	// Job 7
	@Test
	public void dragSnapsToTheNearestItemAndOnlyTheUsersChangesAreHeard() {
		MainActivity activity = start();
		DrumControl drum = activity.mShutterControl;
		List<Integer> heard = new ArrayList<>();
		drum.setOnPositionChangedListener((index, position) -> heard.add(position));
		// Starting at 7, a 2.3-item drag snaps to the nearest item, 9.
		turn(activity, drum, 2.3f, 300);
		assertEquals(9, drum.getPosition());
		assertCentred(drum);
		assertEquals(9, (int) heard.get(heard.size() - 1));
		heard.clear();
		// A position set in code must not reach the listener.
		drum.setPosition(3);
		Start.frames(activity);
		assertEquals(3, drum.getPosition());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void quickFlingCarriesFurtherAndSnaps() {
		MainActivity activity = start();
		turn(activity, activity.mShutterControl, 1, 30);
		assertTrue(activity.mShutterControl.getPosition() > 8);
		assertCentred(activity.mShutterControl);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLensCoversOneRowAtAnyDensity() {
		MainActivity activity = start();
		DrumControl drum = activity.mShutterControl;
		Bitmap bitmap = Bitmap.createBitmap(drum.getWidth(), drum.getHeight(), Bitmap.Config.ARGB_8888);
		drum.draw(new Canvas(bitmap));
		int row = drum.findViewById(0).getHeight();
		// 45% of a row below the centre lies inside the lens, which is tinted green; 60% lies
		// outside, where green equals red.
		int inside = bitmap.getPixel(drum.getWidth() / 8, drum.getHeight() / 2 + row * 45 / 100);
		int outside = bitmap.getPixel(drum.getWidth() / 8, drum.getHeight() / 2 + row * 60 / 100);
		assertTrue(Color.green(inside) > Color.red(inside) + 20);
		assertEquals(Color.green(outside), Color.red(outside));
	}

	@Test
	public void colorStepPaintsEveryStepPlusOneLabelInTheMainColourAndClearRowLeavesOneRow() {
		MainActivity activity = start();
		DrumControl drum = activity.mIsoControl;
		// clearRow resets the position to 0 and leaves a single row.
		drum.clearRow();
		assertEquals(0, drum.getPosition());
		// With step 2, every third label from 0 takes the main colour, here labels 0 and 3.
		drum.setColorStep(2);
		drum.addRow(new String[] { "a", "b", "c", "d" }, 100, 4);
		int[] colors = new int[4];
		for (int i = 0; i < 4; i++) {
			colors[i] = ((TextView) drum.findViewById(i)).getCurrentTextColor();
		}
		assertEquals(colors[0], colors[3]);
		assertNotEquals(colors[0], colors[1]);
		assertEquals(colors[1], colors[2]);
		assertEquals(1, ((ViewGroup) drum.getChildAt(0)).getChildCount());
	}

	// Job 8
	@Test
	public void stepModesCarryTheValueOverTruncatedOntoTheNewGrid() {
		MainActivity activity = start();
		// Third-stop mode keeps the starting values ISO 100, F 5.6, T 60.
		step(activity, 2);
		assertEquals("lux   EV   ISO 100  F 5.6  T 60", Start.screen(activity));
		activity.mIsoControl.setPosition(4);
		activity.mApertureControl.setPosition(16);
		activity.mShutterControl.setPosition(20);
		Start.frames(activity);
		assertEquals("lux   EV   ISO 125  F 6.3  T 80", Start.screen(activity));
		// F 6.3 at position 16 reads Av 5 + 0.33333334; doubled that is 10.67, truncated to 10,
		// which is F 5.6; ISO 125 and T 80 are likewise truncated onto the half-stop grid, giving
		// ISO 100 and T 90.
		step(activity, 1);
		assertEquals("lux   EV   ISO 100  F 5.6  T 90", Start.screen(activity));
		// Av 5.0 maps to whole-stop position 5, which is F 5.6 again, and the shutter goes from T
		// 90 to T 125.
		step(activity, 0);
		assertEquals("lux   EV   ISO 100  F 5.6  T 125", Start.screen(activity));
	}

	static void step(MainActivity activity, int step) {
		// Each drum carries its own value over its step change, so the order of these calls does
		// not matter.
		activity.mIsoControl.changeStep(step);
		activity.mApertureControl.changeStep(step);
		activity.mShutterControl.changeStep(step);
		Start.frames(activity);
	}
}
