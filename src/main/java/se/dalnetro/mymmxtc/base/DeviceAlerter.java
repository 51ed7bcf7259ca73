package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Vibrator;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Generic class for "alerting" in a device-specific way.
 * 
 * Vibrates and/or turns on the LED flash on devices where appropriate.
 * The vibrating/flashing "ticks" every so often, as specified in start().
 * Use stop() to stop the action once done.
 */
public class DeviceAlerter {
	private Timer timer = null;
	private Camera camera = null;
	private Vibrator vibrator = null;
	private boolean shouldVibrate = false;
	private boolean shouldFlash = false;
	/**
	 * Flips on every vibrator tick, so ticks alternate between start and cancel.
	 */
	private boolean vibratorSwitch = false;

	public DeviceAlerter(boolean doVibrate, boolean doFlash) {
		shouldVibrate = doVibrate;
		shouldFlash = doFlash;
	}

	private void flashTick() {
		boolean hasFlash = false;
		// The camera is opened once and kept until stop(). An open failure is only logged, and no
		// flash is used.
		if (myMMXtcApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			try {
				if (camera == null) {
					camera = Camera.open();
				}
			} catch (Exception ex) {
				Log.w("myMMXtc", "Caught exception when opening camera: ", ex);
			}
		}

		Camera.Parameters parameters = null;
		if (camera != null) {
			parameters = camera.getParameters();
		}

		if (parameters != null && parameters.getFlashMode() != null) {
			List<String> supportedFlashModes = parameters.getSupportedFlashModes();
			if (supportedFlashModes != null && !supportedFlashModes.isEmpty()) {
				// A list holding only "off" means the device has no usable flash.
				if (supportedFlashModes.size() != 1 || !supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
					hasFlash = true;
				}
			}
		}

		if (hasFlash) {
			// Toggles the torch on each tick, so a full on/off cycle takes two intervals.
			if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
				camera.stopPreview();
			} else {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				camera.startPreview();
			}
		}
	}

	private void vibratorTick() {
		if (vibrator != null) {
			// Pattern is on then off (in ms)
			if (vibratorSwitch) {
				vibratorSwitch = false;
				vibrator.cancel();
			} else {
				vibratorSwitch = true;
				// Pattern: 0 ms wait, 250 ms on, 250 ms off. -1 plays it once. The next tick
				// cancels, so buzzing starts only on every other tick.
				long[] pattern = {0, 250, 250};
				vibrator.vibrate(pattern, -1); // do not repeat
			}
		}
	}

	/**
	 * Called at regular intervals from the timer in start(). It holds the same lock as stop(), and
	 * does nothing once stop() has run.
	 */
	private synchronized void tick() {
		if (timer == null) {
			return;
		}
		if (shouldFlash) {
			flashTick();
		}
		if (shouldVibrate) {
			vibratorTick();
		}
	}

	/**
	 * @param delay     Delay before starting
	 * @param interval  Interval between ticks
	 */
	public void start(int delay, int interval) {
		// Restarting stops the old timer and releases the camera before the new schedule begins.
		if (timer != null) {
			stop();
		}

		vibratorSwitch = false;
		vibrator = (Vibrator) myMMXtcApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		timer = new Timer();
		// TimerTask runs on the Timer's own thread, not the main thread. Delay and interval are in
		// milliseconds.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				tick();
			}
		},
		delay, interval);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (camera != null) {
			// Stopping preview turns the torch off before the camera is released.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}
}
