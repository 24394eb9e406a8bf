/*
 * Adds two hidden features to the inner image view of an MvpImageView. With tap counting enabled,
 * five quick taps send an easter-egg gamification event and open a dialog. After clearImage
 * activates the view, holding it for a second plays a light-saber sound and starts the
 * accelerometer, and detected swings play swing sounds until the finger lifts. The touch listener,
 * the delayed runnable on mainHandler and the sensor listener share the swing state fields.
 * release cancels the pending runnable and frees the sound pool and the sensor.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.gamification.GamificationTasks;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.settings.EasterEggImageDialog;
import com.solvodor.duview.utils.DebugLog;

import java.util.ArrayList;

public class MvpEasterEggImageView extends MvpImageView {

	/**
	 * Taps counted toward the five-tap trigger; a lastTapTime of 0 means no tap is being timed.
	 */
	private int tapCount = 0;
	private long lastTapTime = 0;
	private Boolean active = false;
	private Boolean tapCountingEnabled = false;
	private ArrayList<Float> accelerationHistory = new ArrayList<>();

	//For SwingSaber
	public static Sensor accelerometer;
	/**
	 * These fields are static, so the manager and accelerometer are shared by every instance, and
	 * release on any active instance clears them for all.
	 */
	public static SensorManager sensorManager = null;
	public long lastSensorTime;
	private float previousMagnitude; 		// previous magnitude of acceleration vector
	private float currentMagnitude;			// instantaneous magnitude of acceleration vector
	private float filteredDelta;			// low-pass filtered delta between previous and current acceleration magnitude 
	public static boolean swingPeak;				// is swing at peak amplitude - used to ensure real swing noise has its amplitude before realizing the end of the swing
	private boolean movingUp; 				// whether the current swing goes up or down
	private boolean swingEnded; 			// set when a swing has finished

    //For LightSaber
    public Boolean lightSaberOn = false;

	// Sounds
	private SparseIntArray soundIds;
	private SoundPool soundPool;
	/**
	 * Keys into soundIds, not SoundPool ids; clearImage maps each key to its loaded sample.
	 */
	public static int swing4Sound = 1, swing5Sound = 2, humSound = 3, sabreOffSound = 4, sabreOnSound = 5;

	public MvpEasterEggImageView(Context context) {
        super(context);
		attachTouchListener();
	}
	
	public MvpEasterEggImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attachTouchListener();
	}
	
	public MvpEasterEggImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		attachTouchListener();

	}
	
	private void attachTouchListener() {
		imageView.setOnTouchListener(touchListener);
	}
	
	public void release() {
		// Cancels a pending light-saber start even when the view was never activated.
		mainHandler.removeCallbacks(lightSaberRunnable);

		if(active) {
			unregisterSensorListener();
			sensorManager = null;
			if(soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			accelerometer = null;
		}
	}

	private void unregisterSensorListener() {
		// Falls back to the system service when the static manager has already been cleared, so
		// the listener can still be removed.
		SensorManager manager = sensorManager != null ? sensorManager
				: (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		if (manager != null) {
			manager.unregisterListener(sensorListener);
		}
	}
	
	public void enableTapCounting() {
		tapCountingEnabled = true;
	}
	
	@Override
	public void clearImage() {
		// Activation resets the swing filter to rest, loads the five sounds and looks up the
		// accelerometer.
		active = true;

		filteredDelta = 0;
		// Starting both magnitudes at gravity makes the first delta close to zero for a device at
		// rest.
		currentMagnitude = SensorManager.GRAVITY_EARTH;
		previousMagnitude = SensorManager.GRAVITY_EARTH;

		// SoundPool.Builder needs API 21; older versions use the constructor form with up to 10
		// streams on the music stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			soundPool = new SoundPool.Builder().setMaxStreams(10).build();
		} else {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		}
		soundIds = new SparseIntArray(5);
		soundIds.put(swing4Sound, soundPool.load(getContext(), R.raw.swing_4, 1));
		soundIds.put(swing5Sound, soundPool.load(getContext(), R.raw.swing_5, 1));
		soundIds.put(humSound, soundPool.load(getContext(), R.raw.rrr, 1));
		soundIds.put(sabreOffSound, soundPool.load(getContext(), R.raw.saber_off2, 1));
		soundIds.put(sabreOnSound, soundPool.load(getContext(), R.raw.saber_on4, 1));

		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

		// used to access Accelerometer sensor
		if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			// used to get Accelerometer sensor data
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}


	}

	private void showEasterEggDialog() {
		new GamificationTasks(null).sendEasterEgg("imageToast");
		imageView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		// The context is cast to MainActivity to reach its fragment manager.
		new EasterEggImageDialog().show(((MainActivity)getContext()).getSupportFragmentManager(), "EasterEggImageDialog");
	}
	
	private void countTap() {
		imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		tapCount++;
		long currentTimestamp = System.currentTimeMillis();
		// A tap that comes one second or more after the previous one resets the count and is not
		// itself counted, so the next tap starts again at 1. Example: taps at 0, 400, 800, 1200
		// and 1600 ms reach 5 on the last one and open the dialog.
		if(lastTapTime != 0 && currentTimestamp - lastTapTime >= 1000) {
			tapCount = 0;
			lastTapTime = 0;
		}
		else {
			lastTapTime = currentTimestamp;
			if(tapCount >= 5) {
				tapCount = 0;
				showEasterEggDialog();
			}
		}
	}

	/**
	 * Returns true for every event, so the inner image view receives the whole gesture, including
	 * the up that turns the saber off.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(tapCountingEnabled) {
						countTap();
					}
					if(active) {
						onTouchDown();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if(active) {
						onTouchUp();
					}
					break;
			}

			return true;
		}
	};

	private Runnable lightSaberRunnable = new Runnable() {
		@Override
		public void run() {
			lightSaberOn = true;

			playSound(sabreOnSound, 1f, 0);
			// The hum starts 300 ms later, after the ignition sound, and loops until autoPause.
			postDelayed(() -> {
				playSound(humSound, 1f, -1); //'1', '-1' plays continuous sound (on a loop) until AutoPause method is called
				new GamificationTasks(null).sendEasterEgg("lightSaber");
			}, 300);


			if(sensorManager != null) {
				// Sensor events start only once the saber is on, using the accelerometer found by
				// clearImage.
				sensorManager.registerListener(sensorListener, accelerometer, 6);
			}

		}
	};


	//To calculate the least and highest value of Z-axis and whether the user is swinging it up/down
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			if(System.currentTimeMillis() - lastSensorTime < 50) { //reduce the rate to 20 times per second.
				return;
			}
			lastSensorTime = System.currentTimeMillis();

			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2] - SensorManager.GRAVITY_EARTH;		// More natural for our purposes to subtract out gravitational force
			// Only z readings are kept, since they show whether the swing goes up or down.
			accelerationHistory.add(z);

			previousMagnitude = currentMagnitude;
			// The magnitude uses x, y and the gravity-adjusted z that was just added.
			currentMagnitude = (float) Math.sqrt(x * x + y * y + accelerationHistory.get(accelerationHistory.size() - 1) * accelerationHistory.get(accelerationHistory.size() - 1));
			float delta = currentMagnitude - previousMagnitude;

			filteredDelta = delta + (filteredDelta * 0.9f);	// Smooth out some of the noise with a low-pass filter.

			// Example: deltas of 2 and then 2 give filtered values of 2 and then 3.8, which passes
			// this threshold of 3.
			if (filteredDelta > 3) {
				swingPeak = true;	// High enough acceleration is treated as a swing.
				// History is cleared on each reading above the threshold, so direction is judged
				// only from readings after the last one.
				accelerationHistory.clear();
			}

			if (filteredDelta < 0 && swingPeak) {
				swingPeak = false;
				swingEnded = true;	// Decelerating after a swing peak ends the swing.
			}

			// Direction compares the newest z with the oldest in the history; equal values keep
			// the previous direction.
			if (swingPeak && accelerationHistory.size() != 0) {
				if ((float)accelerationHistory.get(accelerationHistory.size() - 1) > (float)accelerationHistory.get(0)) {
					movingUp = true;
				} else if ((float)accelerationHistory.get(0) > (float)accelerationHistory.get(accelerationHistory.size() - 1)) {
					movingUp = false;
				}
			}

			// An upward swing plays swing sound 4 and a downward one plays swing sound 5, and the
			// history is emptied for the next swing.
			if (swingEnded) {
				DebugLog.logDebug("click", "up is" + String.valueOf((movingUp)) + "Low Z:" + accelerationHistory.get(0) + " high Z:" + accelerationHistory.get(accelerationHistory.size()-1));
				// check whether the swing is up/down and play the respective sounds
				if (!movingUp) {
					swingEnded = false;
					playSound(swing5Sound, 1f, 0);
					accelerationHistory.clear();
				} else if (movingUp) {
					swingEnded = false;
					playSound(swing4Sound, 1f, 0);
					accelerationHistory.clear();
				}
			}
		}
	};

	private void onTouchDown() {
		// The saber turns on only if the press lasts one second; onTouchUp cancels it if the
		// finger lifts earlier.
		mainHandler.postDelayed(lightSaberRunnable, 1000);
		DebugLog.logDebug(TAG, "Action was DOWN");
	}
	
	private void onTouchUp() {
		mainHandler.removeCallbacks(lightSaberRunnable);
		// Only a saber that actually turned on plays the off sound. The pool is paused 700 ms
		// later, which stops the looping hum after the off sound, and the sensor is released.
		if(lightSaberOn == true) {
			lightSaberOn = false;
			playSound(sabreOffSound, 1f, 0);
				postDelayed(() -> {
					if(soundPool!= null) soundPool.autoPause();
				DebugLog.logDebug(TAG, "Action was UP");
			},700);
			unregisterSensorListener();                                            // disables sensor

		}
	}

	private void playSound (int soundId, float rate, int loop) {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// Nothing plays once release has cleared the pool.
		if (audioManager != null && soundPool != null) {
			float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Plays at the music stream's current relative level; for example, volume 7 of 15
			// gives about 0.47 on both channels.
			float volume = actualVolume / maxVolume;
			int priority = 1;
			soundPool.play(soundIds.get(soundId), volume, volume, priority, loop, rate);
		}
	}



}
