/*
 * Sets up the camera switch button. onCreate shows it in its slot and enables or disables it from
 * Core's video-agreed state, read once at creation, then sends clicks to the activity's
 * switchCamera. onResume does nothing, so a later change in agreed video shows only when onCreate
 * runs again.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

/**
 * Switches to the device's next camera.
 */
public class InCallSwitchCameraButton extends InCallButton {

	public InCallSwitchCameraButton(int btnId) {
		super(btnId);
	}

	@Override
	public void onCreate(final InCallActivity activity) {
		// The cast needs the view at this id to be an ImageButton; if the id is missing,
		// findViewById returns null and setVisibility fails.
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		// Like the camera mute button, it works only when video has been agreed for the call.
		if (Core.getInstance().isVideoAgreed()) {
			enableButton(imageButton);
		} else {
			disableButton(imageButton);
		}
		imageButton.setImageResource(R.drawable.incall_button_switch_camera);
		imageButton.setOnClickListener(new MMXClickListener() {
			@Override
			public void onClicked() {
				activity.switchCamera();
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_switch_camera_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity) {
	}
}
