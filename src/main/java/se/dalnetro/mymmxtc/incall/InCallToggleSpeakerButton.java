/*
 * Drives the loudspeaker toggle. onCreate enables the button only when audio has been agreed, and
 * each click flips Core's speaker state and then redraws the icon. The button keeps no speaker
 * state of its own: updateIcon reads Core every time, so onResume picks up changes made elsewhere
 * while the screen was away.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

/**
 * Turns the loudspeaker on and off; the icon follows Core's speaker state.
 */
public class InCallToggleSpeakerButton extends InCallButton {

	public InCallToggleSpeakerButton(int btnId) {
		super(btnId);
	}

	@Override
	public void onCreate(final InCallActivity activity) {
		final Core core = Core.getInstance();
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		if (core.isAudioAgreed()) {
			enableButton(imageButton);
		} else {
			disableButton(imageButton);
		}
		// updateIcon writes to imageButton, so it has to run after the lookup above; called
		// earlier, it would hit the null field.
		updateIcon();
		imageButton.setOnClickListener(new MMXClickListener() {
			@Override
			public void onClicked() {
				core.enableSpeaker(!core.isSpeakerActive());
				updateIcon();
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_speaker_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity) {
		updateIcon();
	}

	private void updateIcon() {
		imageButton.setImageResource(Core.getInstance().isSpeakerActive() ? R.drawable.speaker_on : R.drawable.speaker_off);
	}
}
