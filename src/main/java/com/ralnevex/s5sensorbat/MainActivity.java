/*
 * Shows ambient temperature, humidity, pressure, light and battery readings by redrawing text onto
 * a background bitmap every 1.2 seconds and putting it in an ImageView. Sensor callbacks and a
 * battery broadcast receiver only store the latest values in fields, and the handler tick reads
 * those fields to draw. For a missing sensor, the tick computes a value instead, from a sine of
 * the current minute and second added to a fixed base. onResume starts the tick loop and onPause
 * stops it. btCalibrate restarts it from the calibrate image.
 */
package com.ralnevex.s5sensorbat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;

public class MainActivity extends Activity implements SensorEventListener {

	SensorManager mSensorManager;
	Sensor mTemp, mPressure, mHumidity, mLight;
	float currentTemp = 0;
	float currentPressure = 0;
	float currentHumidity = 0;
	float currentLight = 0;

	private BroadcastReceiver mBatInfoReceiver;
	int batTemp = 0;
	int batLevel = 0;
	int batScale = 100;
	int batVolt = 0;
	String batTech = "";
	int batStatus = 0;

	/**
	 * Scratch values reused by each tick, first for the ambient reading and then for the battery
	 * temperature.
	 */
	float cTemp = 0;
	float fTemp = 0;

	float xpos = 0;
	float ypos = 0;

	BitmapFactory.Options options = null;
	Bitmap bmapFinal = null;
	Canvas canvasFinal = null;
	Paint usePaint = null;
	Paint batPaint = null;
	Time timeObj = null;
	int t_min = 0;
	int t_sec = 0;
	int num = 0;
	double vary = 0;
	ImageView iv1 = null;
	NumberFormat nf = null;

	/**
	 * Delay in milliseconds between handler ticks.
	 */
	int interval = 1200;	// 1.2 sec
	/**
	 * Counts ticks since the last start or calibrate press. Ticks 0 and 1 show only the calibrate
	 * image.
	 */
	int updateCount = 0;
	String strTmp = "";
	
	public static final int MSG_CODE = 1;
	
	public AdView av1 = null;
	
	final public Handler mHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg)
		{
			// The next tick is queued before any drawing, so an exception caught below does not
			// stop the loop.
			mHandler.sendEmptyMessageDelayed(MSG_CODE, interval);
			try
			{
				if( updateCount < 2 )
					bmapFinal = BitmapFactory.decodeResource(getResources(), R.raw.s5sb_calibrate, options);
				else if( batStatus == BatteryManager.BATTERY_STATUS_CHARGING )
					bmapFinal = BitmapFactory.decodeResource(getResources(), R.raw.s5sb_charge, options);
				else
					bmapFinal = BitmapFactory.decodeResource(getResources(), R.raw.s5sb_main, options);
				// Density 0 turns off density scaling, so the hard-coded pixel positions below
				// match the image pixels.
				bmapFinal.setDensity(0);
				canvasFinal = new Canvas(bmapFinal);
				// A null matrix resets the canvas to the identity transform.
				canvasFinal.setMatrix(null);
				
				if( updateCount < 2 )		// set delay of sensor updating...
					;
				else
				{
					// temperature
					xpos = 320;
					cTemp = currentTemp;		
					// With no temperature sensor, the value is the battery temperature minus 6 and
					// minus up to 3. num runs from 0 to 3599 seconds within the hour. At num 0 the
					// sine is 0, so a 305 battery reading gives 24.5 ℃.
					if (mTemp == null)
					{
						timeObj.setToNow(); t_min = timeObj.minute; t_sec = timeObj.second;	// 0-59, 0-59
						num = t_min * 60 + t_sec;
						vary = 3 * Math.sin(num / 300.0);
						cTemp = (float) ( (batTemp / 10f) - 6 - vary );
					}
					fTemp = cTemp * 1.8f + 32;
					strTmp = nf.format(cTemp) + " ℃"; canvasFinal.drawText(strTmp, xpos, 177, usePaint);		// degree Celcius
					strTmp = nf.format(fTemp) + " ℉"; canvasFinal.drawText(strTmp, xpos, 212, usePaint);		// Fahrenheit
					
					// humidity
					if (mHumidity == null)
					{
						timeObj.setToNow(); t_min = timeObj.minute; t_sec = timeObj.second;	// 0-59, 0-59
						num = t_min * 60 + t_sec;
						// Without a humidity sensor, the value swings by up to 10 around 41.2.
						vary = Math.sin(num / 235.5125) * 10;
						currentHumidity = 41.2f + (float) vary;
					}
					strTmp = nf.format(currentHumidity) + " %";
					canvasFinal.drawText(strTmp, xpos, 292, usePaint);	// Humidity

					// pressure
					if (mPressure == null)
					{
						timeObj.setToNow(); t_min = timeObj.minute; t_sec = timeObj.second;	// 0-59, 0-59
						num = t_min * 60 + t_sec;
						// Without a pressure sensor, the value swings by up to 10 mbar around
						// 1004.
						vary = Math.sin(num / (60 * 15.0)) * 10;
						currentPressure = 1004f + (float) vary;
					}
					strTmp = nf.format(currentPressure) + " mbar";
					canvasFinal.drawText(strTmp, xpos, 395, usePaint);	// Pressure (mbar)
					
					// light
					if (mLight == null)
					{
						timeObj.setToNow(); t_min = timeObj.minute; t_sec = timeObj.second;	// 0-59, 0-59
						num = t_min * 60 + t_sec;
						// Without a light sensor, the value swings by up to 20 lux around 50.
						vary = 20 * Math.sin(num / 125.6125);
						currentLight = 50f + (float) vary;
					}
					strTmp = nf.format(currentLight) + " Lx";
					canvasFinal.drawText(strTmp, xpos, 493, usePaint);	// Light (lux)

					// battery status
					xpos = 218;
					// Turns level over scale into a percentage. For example, level 50 with scale
					// 200 gives 0.25 × 100 = 25.
					batLevel = (int)( (( (float)batLevel / batScale) ) * 100);
					batScale = 100;		// batLevel is now a percentage: keep the next update from scaling it again

					strTmp = batLevel+" %";	
					batPaint.setColor(android.graphics.Color.rgb(0, 255, 0));
					// The text is green at 70 % and above, yellow from 30 to 69 %, and red below
					// 30 %.
					if( batLevel < 70 ) batPaint.setColor(android.graphics.Color.rgb(255, 255, 0));
					if( batLevel < 30 ) batPaint.setColor(android.graphics.Color.rgb(255, 0, 0));
					canvasFinal.drawText(strTmp, xpos, 658, batPaint);		
					
					// The battery reports temperature in tenths of a degree Celsius. For example,
					// 305 becomes 30.5 ℃ and 86.9 ℉, and anything above 31 ℃ is drawn in red.
					cTemp = batTemp / 10f;
					fTemp = cTemp * 1.8f + 32;
					strTmp = nf.format(cTemp) + "℃ (" +nf.format(fTemp)+ "℉)";	
					batPaint.setColor(Color.rgb(255, 105, 0));
					if( cTemp > 31f ) batPaint.setColor(android.graphics.Color.rgb(255, 0, 0));
					canvasFinal.drawText(strTmp, xpos, 725, batPaint);		

					strTmp = batVolt+" mV";	
					batPaint.setColor(Color.rgb(255, 105, 0));
					canvasFinal.drawText(strTmp, xpos, 791, batPaint);	
					
					batPaint.setColor(Color.rgb(255, 105, 0));
				}
				iv1 = (ImageView)findViewById(R.id.iv1);
				iv1.setImageBitmap(bmapFinal);
			}
			catch(Exception e)
			{
				// Any failure during decoding or drawing is ignored for this tick.
				;
			}
			// Incremented even when the tick failed, so the calibrate phase still ends after two
			// ticks.
			updateCount++;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inScaled = false;
		options.inSampleSize = 1;
		// The bitmap must be mutable because a Canvas draws straight into it. inScaled false keeps
		// its size equal to the raw resource.
		options.inMutable = true;
		bmapFinal = BitmapFactory.decodeResource(getResources(), R.raw.s5sb_main, options);
		
		bmapFinal.setDensity(0);
		canvasFinal = new Canvas(bmapFinal);
		
		nf = NumberFormat.getInstance();
		// The minimum and maximum fraction digits are both 1, so every reading shows exactly one
		// decimal, such as 30.5.
		nf.setMinimumFractionDigits(1);		
		nf.setMaximumFractionDigits(1);		
		
		timeObj = new Time();
		
		Typeface tf = Typeface.create("sans",Typeface.NORMAL);
		usePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		usePaint.setTypeface(tf);
		usePaint.setTextSize(36);			
		usePaint.setColor(Color.rgb(255, 105, 0));
		usePaint.setStrokeWidth(1);
		usePaint.setAntiAlias(true);
		
		batPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		batPaint.setTypeface(tf);
		batPaint.setTextSize(28);			
		batPaint.setColor(Color.rgb(255, 105, 0));
		batPaint.setStrokeWidth(1);
		batPaint.setAntiAlias(true);		
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Each sensor field may be null when the device lacks that sensor. The tick checks for
		// null to choose a computed value.
		mTemp = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		mHumidity = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		mBatInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The battery broadcast only stores raw extras here. Scaling and formatting happen
				// in the next tick.
				batTemp = intent.getIntExtra("temperature", 0);
				batLevel = intent.getIntExtra("level", 0);
				batScale = intent.getIntExtra("scale", 0);
				batVolt = intent.getIntExtra("voltage", 0);
				batTech = intent.getStringExtra("technology");
				batStatus = intent.getIntExtra("status", 0);
			}
		};

		IntentFilter mFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
		// soon after registering.
		registerReceiver(mBatInfoReceiver, mFilter);
		
		av1 = (AdView) findViewById(R.id.av1);
		AdRequest adRequest = new AdRequest.Builder().build();
		av1.loadAd(adRequest);
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// sensor
		if(event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
			currentTemp = event.values[0];
		if(event.sensor.getType() == Sensor.TYPE_PRESSURE)
			currentPressure = event.values[0];
		if(event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY)
			currentHumidity = event.values[0];
		if(event.sensor.getType() == Sensor.TYPE_LIGHT)
			currentLight = event.values[0];
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending message stops the tick loop while the activity is not visible.
		mHandler.removeMessages(MSG_CODE);
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mTemp, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mPressure, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mHumidity, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL);

		// Pending ticks are cleared before queuing a new one, so only one tick loop runs. The
		// first tick comes after 125 ms.
		mHandler.removeMessages(MSG_CODE);
		mHandler.sendEmptyMessageDelayed(MSG_CODE, 125);
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		options = null;
		bmapFinal = null;
		canvasFinal = null;
		usePaint = null;
		batPaint = null;
		
		mSensorManager.unregisterListener(this);
		// The receiver was registered in onCreate, so it is unregistered here.
		if (mBatInfoReceiver != null)
			unregisterReceiver(mBatInfoReceiver);
	}	
	
	public void btCalibrate(View v)
	{
		// Resetting the count makes the next two ticks show the calibrate image, and the tick is
		// posted with no delay.
		updateCount = 0;
		mHandler.removeMessages(MSG_CODE);
		mHandler.sendEmptyMessageDelayed(MSG_CODE, 0);
	}	
}
