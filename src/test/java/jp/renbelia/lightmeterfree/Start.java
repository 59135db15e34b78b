package jp.renbelia.lightmeterfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import jp.renbelia.drumcontrol.DrumControl;

/**
 * The app's host: starts the real MainActivity under Robolectric, with a light sensor when the
 * system property lux gives readings (comma-separated), and prints what the screen shows after
 * the start and after each reading. It also does the display's part: frames are drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		String lux = System.getProperty("lux", "");
		Sensor sensor = null;
		if (!lux.isEmpty()) {
			sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
			shadowOf(sensorManager()).addSensor(sensor);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		frames(activity);
		System.out.println(screen(activity));
		if (sensor == null) {
			return;
		}
		for (String reading : lux.split(",")) {
			light(sensor, Float.parseFloat(reading));
			activity.mMeasuringButton.setChecked(true);
			frames(activity);
			System.out.println(screen(activity));
		}
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Sends one light-sensor reading to the registered listeners. */
	static void light(Sensor sensor, float lux) {
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { lux }).setTimestamp(1).build());
	}

	/** Runs the main looper frame by frame for about a second, drawing the window each frame. */
	static void frames(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	/** The label at a drum's centre. */
	static CharSequence label(DrumControl drum) {
		return ((TextView) drum.findViewById(drum.getPosition())).getText();
	}

	static String screen(MainActivity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			return "warning: " + shadowOf(dialog).getMessage();
		}
		return "lux " + ((TextView) activity.findViewById(R.id.textLuxValue)).getText()
				+ "  EV " + ((TextView) activity.findViewById(R.id.textEvValue)).getText()
				+ "  ISO " + label(activity.mIsoControl)
				+ "  F " + label(activity.mApertureControl)
				+ "  T " + label(activity.mShutterControl);
	}
}
