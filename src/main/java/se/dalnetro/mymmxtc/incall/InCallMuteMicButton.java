/*
 * In-call microphone button that is enabled only when audio was agreed for the call, showing the
 * unmute_mic icon while the mic counts as muted. The string resource incall_use_audio_reinvite
 * selects the mode. When it equals "1", a click changes no state and only redraws the icon from
 * whether the call uses audio. Otherwise a click toggles Core's mic mute flag and then redraws the
 * icon.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallMuteMicButton extends InCallButton {
	
	private boolean usingReinvite = false;

	public InCallMuteMicButton(int btnId) {
		super(btnId);		
	}
	
    /**
     * "Active" means muted. In reinvite mode that is a call without audio; otherwise it is the
     * local mute flag.
     */
    private boolean isActionActive() {
    	Core core = Core.getInstance();
    	return (usingReinvite) ? !core.isCallUsingAudio() : core.isMicMuted();
    }

	@Override
	public void onCreate(final InCallActivity activity) {
		final Core core = Core.getInstance();
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		// Read on each onCreate, so the mode follows the resource for the current configuration.
		usingReinvite = activity.getString(R.string.incall_use_audio_reinvite).equals("1");
		imageButton.setVisibility(View.VISIBLE);
		if (core.isAudioAgreed()) {
			enableButton(imageButton);
		} else {
			disableButton(imageButton);
		}
		imageButton.setImageResource(isActionActive() ? R.drawable.unmute_mic : R.drawable.mute_mic);
		imageButton.setOnClickListener(new MMXClickListener() {
			@Override
			public void onClicked() {
				// In reinvite mode the click leaves the mic state alone.
				if (!usingReinvite) {
					core.muteMic(!core.isMicMuted());
				}
				// The icon is recomputed from Core after the toggle rather than flipped locally,
				// so it follows Core's actual state.
				imageButton.setImageResource(isActionActive() ? R.drawable.unmute_mic : R.drawable.mute_mic);
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_mute_mic_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity) {
	}

}
