/*
 * Wires the keypad button in its slot: onCreate always shows and enables it, whatever media was
 * agreed, and each click flips Core's shared keypad flag before asking the activity to redraw the
 * keypad. The flag lives in Core, not in the button, so onResume can read it to restore an open
 * keypad.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

/**
 * Opens and closes the DTMF keypad.
 */
public class InCallDtmfButton extends InCallButton {

	public InCallDtmfButton(int btnId) {
		super(btnId);
	}

	@Override
	public void onCreate(final InCallActivity activity) {
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		enableButton(imageButton);
		imageButton.setImageResource(R.drawable.incall_button_dtmf);
		imageButton.setOnClickListener(new MMXClickListener() {
			@Override
			public void onClicked() {
				Core core = Core.getInstance();
				// The flag is flipped before updateDtmfDialer so that the activity reads the new
				// state when it redraws.
				core.setIsCallDtmfActive(!core.isCallDtmfActive());
				activity.updateDtmfDialer();
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_dtmf_accessibility_text));
	}

	/**
	 * A keypad left open (for example before the screen was rebuilt) is shown again.
	 */
	@Override
	public void onResume(InCallActivity activity) {
		if (Core.getInstance().isCallDtmfActive()) {
			activity.updateDtmfDialer();
		}
	}
}
