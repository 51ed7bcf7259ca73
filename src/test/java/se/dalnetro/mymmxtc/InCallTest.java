/*
 * Registers back and front cameras with Robolectric, connects a call with audio, video and text,
 * and presses each in-call control in turn. It checks the effect on the engine, on AudioManager
 * and on the views: microphone mute, speakerphone, camera switch and mute, options menu, DTMF
 * keypad and hang-up.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCore;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;

/**
 * Button numbers follow the phone layout of a call with all three media; another combination of
 * media may map them differently.
 */
public class InCallTest extends AppTest {

	@Test
	public void buttonsKeypadAndOptionsActOnTheCall() throws Exception {
		// Camera id 0 faces back and id 1 faces front; the engine starts on device 1, so the front
		// camera is the default.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		InCallActivity inCall = connect(logIn("alice", "alice-secret"), "1234", true, true, true);
		Core core = Core.getInstance();
		LinphoneCore engine = engine();
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(1, engine.getVideoDevice());

		// Phone layout of an audio, video and text call: mic, speaker, keypad, camera, mute camera, text.
		inCall.findViewById(R.id.btn_incall_number_1).performClick();
		assertTrue(engine.isMicMuted());
		inCall.findViewById(R.id.btn_incall_number_2).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		inCall.findViewById(R.id.btn_incall_number_4).performClick();
		// Button 4 switches from device 1 to device 0.
		assertEquals(0, engine.getVideoDevice());
		inCall.findViewById(R.id.btn_incall_number_5).performClick();
		// Muting the camera turns off the current call's camera and shows the no-webcam preview in
		// its place.
		assertFalse(engine.getCurrentCall().cameraEnabled());
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.image_incall_nowebcam_preview).getVisibility());

		inCall.findViewById(R.id.btn_incall_toggle_options).performClick();
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.incall_options_menu).getVisibility());
		// Back first closes the open options menu instead of leaving the screen; the DTMF keypad
		// below behaves the same way.
		inCall.onBackPressed();
		assertEquals(View.GONE, inCall.findViewById(R.id.incall_options_menu).getVisibility());

		inCall.findViewById(R.id.btn_incall_number_3).performClick();
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.dialer_incall_dtmf).getVisibility());
		// Uses touch events rather than performClick, since the key acts on the down event.
		press(inCall.findViewById(R.id.btn_ui_dialer_1));
		press(inCall.findViewById(R.id.btn_ui_dialer_block));
		// The block key sends '#', so the far end has received the digit 1 followed by '#'.
		assertEquals("1#", FarEnd.getDtmf());
		inCall.onBackPressed();
		assertEquals(View.GONE, inCall.findViewById(R.id.dialer_incall_dtmf).getVisibility());
		assertFalse(core.isCallDtmfActive());

		// Hanging up finishes the screen at once, releases Core's call and switches the
		// speakerphone back off.
		inCall.findViewById(R.id.btn_incall_hangup).performClick();
		assertTrue(inCall.isFinishing());
		assertTrue(core.isCallNull());
		assertFalse(audio.isSpeakerphoneOn());
	}

	/**
	 * Only the facing field is set; the other CameraInfo fields keep their defaults.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The keypad sends a digit when its key is pressed down. */
	private static void press(View key) {
		// Both events use the same timestamp and position (0, 0) with no meta state, which is
		// enough for the key's touch listener.
		long now = SystemClock.uptimeMillis();
		key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
