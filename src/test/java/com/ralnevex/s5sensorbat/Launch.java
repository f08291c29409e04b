/*
 * Launches MainActivity once the way a phone would, with a known battery state already broadcast,
 * and saves what it shows as an image file. A sticky battery-changed broadcast goes out first, and
 * then the activity is built and resumed under Robolectric with native graphics. The main looper
 * is then run for five seconds of simulated time. The bitmap held by iv1 is written out as a PNG.
 */
package com.ralnevex.s5sensorbat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the phone's part for MainActivity, as its launcher would, and saves the screen.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// The broadcast is sent sticky before the activity exists, so a receiver the activity
		// registers later for this action still gets these extras at once.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra("level", 76);
		battery.putExtra("scale", 100);
		// Temperature is given in tenths of a degree, so 287 stands for 28.7 ℃.
		battery.putExtra("temperature", 287);
		battery.putExtra("voltage", 4012);
		battery.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the messages the activity queued over five simulated seconds, so the screen has
		// moved past its first updates before it is captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		ImageView iv1 = activity.findViewById(R.id.iv1);
		Bitmap screen = ((BitmapDrawable) iv1.getDrawable()).getBitmap();
		// The path is relative to the working directory, so the target folder must already exist
		// or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}
}
