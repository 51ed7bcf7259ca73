/*
 * In-call camera button that is enabled only when video was agreed; onCreate also fills the
 * no-webcam preview image from Core. Active here means video is on. In reinvite mode, chosen when
 * incall_use_video_reinvite is "1", that is whether the call uses video, and otherwise it is
 * whether the camera is unmuted. The mute_video icon is shown while active. Each click toggles
 * Core's camera mute, asks the activity to update its preview, and then recomputes the icon.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleMuteVideoButton extends InCallButton {

	private boolean usingReinvite = false;

	public InCallToggleMuteVideoButton(int btnId) {
		super(btnId);
	}

	/**
	 * Inverted against the mic button: true here means video is flowing, not that it is muted.
	 */
	private boolean isActionActive() {
		Core core = Core.getInstance();
		return (usingReinvite) ? core.isCallUsingVideo() : !core.isCameraMuted();
	}

	@Override
	public void onCreate(final InCallActivity activity) {
		final Core core = Core.getInstance();
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		usingReinvite = activity.getString(R.string.incall_use_video_reinvite).equals("1");
		imageButton.setVisibility(View.VISIBLE);
		if (core.isVideoAgreed()) {
			enableButton(imageButton);
		} else {
			disableButton(imageButton);
		}
		((ImageView) activity.findViewById(R.id.image_incall_nowebcam_preview)).setImageDrawable(core.getNoWebCamDrawable());
		imageButton.setImageResource(isActionActive() ? R.drawable.mute_video : R.drawable.unmute_video);
		imageButton.setOnClickListener(new MMXClickListener() {
			@Override
			public void onClicked() {
				// Unlike the mic button, the toggle runs in reinvite mode too; in that mode the
				// icon afterwards depends on isCallUsingVideo, not on the new mute flag.
				core.muteCamera(!core.isCameraMuted());
				activity.updatePreviewView();
				imageButton.setImageResource(isActionActive() ? R.drawable.mute_video : R.drawable.unmute_video);
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_mute_camera_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity) {
	}
}
