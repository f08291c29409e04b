/*
 * Drives MainActivity through the Robolectric shadow main looper and checks what it draws. Helpers
 * send battery broadcasts, launch the activity and move time forward in 1200 ms steps. They read
 * back which raw picture iv1 was decoded from and the texts drawn on canvasFinal. The tests pin
 * two calibration frames before the readings appear, the formatting of sensor and battery values,
 * and the estimates used when no sensor exists. They also pin the calibrate button, sensor and
 * receiver registration across pause, resume and destroy, and the colours at the battery
 * thresholds.
 */
package com.ralnevex.s5sensorbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Raw resource ids compared against getCreatedFromResId, which tells which background the
	 * current bitmap was decoded from.
	 */
	static final int CALIBRATE = R.raw.s5sb_calibrate, MAIN = R.raw.s5sb_main, CHARGE = R.raw.s5sb_charge;

	ActivityController<MainActivity> controller;
	MainActivity activity;

	/**
	 * Voltage is fixed at 4012 mV, and idling the looper lets the activity's receiver handle the
	 * intent before the caller asserts.
	 */
	void battery(int level, int scale, int temperature, int status) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra("level", level);
		intent.putExtra("scale", scale);
		intent.putExtra("temperature", temperature);
		intent.putExtra("voltage", 4012);
		intent.putExtra("status", status);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the activity and runs it to its first update, 125 ms after resume. */
	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
	}

	/**
	 * The tests take one update to come every 1200 ms, so updates(2) advances 2400 ms.
	 */
	void updates(int count) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200L * count));
	}

	Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv1)).getDrawable()).getBitmap();
	}

	int picture() {
		return shadowOf(shown()).getCreatedFromResId();
	}

	/**
	 * Collects, in drawing order, every text drawn on canvasFinal. The tests expect indices 0 to 4
	 * to be the readings and 5 to 7 the battery panel, and they expect exactly eight texts after
	 * each drawn update.
	 */
	List<String> texts() {
		ShadowCanvas canvas = shadowOf(activity.canvasFinal);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}

	/**
	 * Parses with the default locale, and the parse stops at the first character that cannot
	 * belong to a number. In the en-US format the tests expect, "1,013.2 mbar" yields 1013.2.
	 */
	float number(int index) throws Exception {
		return NumberFormat.getInstance().parse(texts().get(index)).floatValue();
	}

	ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	@Test
	public void startShowsCalibrateTwiceThenReadingsAndBattery() {
		battery(76, 100, 287, BatteryManager.BATTERY_STATUS_DISCHARGING);
		start();
		// The first update at 125 ms and the next at 1325 ms both show the calibration picture
		// with no text. Only the third, at 2525 ms, shows readings.
		assertEquals(CALIBRATE, picture());
		assertEquals(0, texts().size());
		updates(1);
		assertEquals(CALIBRATE, picture());
		assertEquals(0, texts().size());
		updates(1);
		assertEquals(MAIN, picture());
		assertEquals(8, texts().size());
	}

	@Test
	public void sensorReadingsAreDrawn() {
		int[] types = {Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_PRESSURE, Sensor.TYPE_LIGHT};
		float[] values = {21.5f, 55f, 1013.2f, 320f};
		for (int type : types)
			sensors().addSensor(ShadowSensor.newInstance(type));
		start();
		for (int i = 0; i < types.length; i++) {
			Sensor sensor = activity.mSensorManager.getDefaultSensor(types[i]);
			sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {values[i]}).build());
		}
		updates(2);
		// 21.5 ℃ times 1.8 plus 32 gives the 70.7 ℉ expected here.
		assertEquals(Arrays.asList("21.5 ℃", "70.7 ℉", "55.0 %", "1,013.2 mbar", "320.0 Lx"), texts().subList(0, 5));
	}

	@Test
	public void missingSensorsAreEstimated() throws Exception {
		battery(76, 100, 287, BatteryManager.BATTERY_STATUS_DISCHARGING);
		start();
		// Checks after 2 and after 500 updates, so the estimates stay in range over a long run and
		// not just at the start.
		for (int later : new int[] {2, 500}) {
			updates(later);
			float celsius = number(0);
			// With a battery temperature of 28.7 ℃, the estimated air temperature must fall within
			// 3.05 of 22.7 ℃.
			assertTrue(celsius >= 28.7f - 6 - 3.05f && celsius <= 28.7f - 6 + 3.05f);
			assertEquals(celsius * 1.8f + 32, number(1), 0.15f);
			assertTrue(Math.abs(number(2) - 41.2f) <= 10.05f);
			assertTrue(Math.abs(number(3) - 1004f) <= 10.05f);
			assertTrue(Math.abs(number(4) - 50f) <= 20.05f);
		}
	}

	@Test
	public void batteryPanelShowsLevelTemperatureVoltageAndCharging() {
		// A level of 150 on a scale of 200 shows as 75 %. A temperature of 287 shows as 28.7℃ and
		// 83.66 rounds to 83.7℉.
		battery(150, 200, 287, BatteryManager.BATTERY_STATUS_DISCHARGING);
		start();
		updates(2);
		assertEquals(Arrays.asList("75 %", "28.7℃ (83.7℉)", "4012 mV"), texts().subList(5, 8));
		updates(1);
		assertEquals("75 %", texts().get(5));
		battery(150, 200, 287, BatteryManager.BATTERY_STATUS_CHARGING);
		updates(1);
		// Only the status changes to charging, and that is enough to swap the picture while the
		// panel still draws its eight texts.
		assertEquals(CHARGE, picture());
		assertEquals(8, texts().size());
	}

	@Test
	public void calibrateButtonRestartsTheReadings() {
		start();
		updates(2);
		activity.findViewById(R.id.btCalibrate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CALIBRATE, picture());
		assertEquals(0, texts().size());
		updates(1);
		assertEquals(CALIBRATE, picture());
		updates(1);
		assertEquals(MAIN, picture());
		assertEquals(8, texts().size());
	}

	@Test
	public void pauseStopsUpdatesAndSensorsResumeRestartsThemDestroyUnregistersBattery() {
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		sensors().addSensor(light);
		start();
		assertTrue(sensors().hasListener(activity, light));
		controller.pause();
		assertFalse(sensors().hasListener(activity, light));
		Bitmap paused = shown();
		updates(3);
		// The same bitmap object after three update periods shows that nothing was redrawn while
		// paused.
		assertSame(paused, shown());
		controller.resume();
		assertTrue(sensors().hasListener(activity, light));
		updates(1);
		assertNotSame(paused, shown());
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// The battery receiver is still registered before destroy and gone afterwards.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery).isEmpty());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery).isEmpty());
	}

	/**
	 * Looks for an exact pixel match in the 29 rows ending at the baseline, from x = 218 to the
	 * right edge.
	 */
	boolean painted(int baseline, int color) {
		Bitmap bitmap = shown();
		for (int y = baseline - 28; y <= baseline; y++)
			for (int x = 218; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == color)
					return true;
		return false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void batteryColoursChangeAtTheirThresholds() {
		int green = Color.rgb(0, 255, 0), yellow = Color.rgb(255, 255, 0), red = Color.rgb(255, 0, 0), orange = Color.rgb(255, 105, 0);
		// These values pin the boundaries the test relies on. A level of 70 is green, 69 and 30
		// are yellow and 29 is red. A temperature of 310 (31.0 ℃) is orange and 311 is red. The
		// rows ending at 658 and 725 are where the test looks for the level and temperature
		// colours.
		battery(70, 100, 310, BatteryManager.BATTERY_STATUS_DISCHARGING);
		start();
		updates(2);
		assertTrue(painted(658, green));
		assertTrue(painted(725, orange));
		battery(69, 100, 311, BatteryManager.BATTERY_STATUS_DISCHARGING);
		updates(1);
		assertTrue(painted(658, yellow));
		assertTrue(painted(725, red));
		battery(30, 100, 311, BatteryManager.BATTERY_STATUS_DISCHARGING);
		updates(1);
		assertTrue(painted(658, yellow));
		battery(29, 100, 311, BatteryManager.BATTERY_STATUS_DISCHARGING);
		updates(1);
		assertTrue(painted(658, red));
	}
}
