/*
 * In-call button that steps through a three-valued text setting held in Core. The icon is
 * incall_button_text_default for 0, text_background_on for 1 and text_disabled for 2; state 1
 * shows the text background and state 2 hides the text input. The button is enabled only when both
 * text and video were agreed. A click stores the next state, then posts a runnable that rebuilds
 * the activity's text and video views and afterwards syncs the icon and view visibility. onResume
 * only syncs the icon.
 */
package se.dalnetro.mymmxtc.incall;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleTextBackgroundButton extends InCallButton {

	public InCallToggleTextBackgroundButton(int btnId) {
		super(btnId);
	}

	@Override
	public void onCreate(final InCallActivity activity) {
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		if (Core.getInstance().isTextAgreed() && Core.getInstance().isVideoAgreed()) {
			enableButton(imageButton);
		} else {
			disableButton(imageButton);
		}
		// This starting icon is fixed whatever the stored state; onResume later sets it from the
		// state.
		imageButton.setImageResource(R.drawable.text_background_on);
		imageButton.setOnClickListener(new MMXClickListener() {
			@Override
			public void onClicked() {
				Core core = Core.getInstance();

				int state = core.getTextSetting();
				
				View v = activity.findViewById(R.id.incall_text_view_no_video);
				// The no-video layout is detected by whether the incall_text_view_no_video view
				// exists, not by a flag.
				boolean noVideo = (v != null);
				
				if (!noVideo && core.isCallUsingVideo()) {
					// With video in use the state cycles 0 to 1 to 2 and back to 0; for example
					// state 2 gives 3, which is over 2, so it becomes 0.
					state = (state + 1 > 2) ? 0 : state + 1;
					core.setTextSetting(state);
				} else {
					// Without video state 1 is skipped: 0 goes to 2, and 1 or 2 go to 0.
					state = (state == 0) ? 2 : 0;
					core.setTextSetting(state);
				}
				
				// Posting defers the view rebuild until this click handling has returned; inside
				// the runnable setupTextAndVideoViews runs first, then the icon and visibility
				// read the state just stored.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.setupTextAndVideoViews(false);

						setupTextToggleButton(activity);
						updateTextBackground(activity);
					}

				});	
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_toggle_text_background_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity) {
		setupTextToggleButton(activity);
	}

	private void setupTextToggleButton(Activity activity) {
		ImageView iv = (ImageView) activity.findViewById(getResourceId());
		int state = Core.getInstance().getTextSetting();
		// Values outside 0 to 2 leave the current icon unchanged.
		switch (state) {
		case 0:
			iv.setImageResource(R.drawable.incall_button_text_default);
			break;
		case 1:
			iv.setImageResource(R.drawable.text_background_on);
			break;
		case 2:
			iv.setImageResource(R.drawable.text_disabled);
			break;
		}
	}

	private void updateTextBackground(Activity activity) {
		int state = Core.getInstance().getTextSetting();
		View textBackground = activity.findViewById(R.id.image_incall_textbackground);
		if (textBackground != null) {
			// The background is visible only in state 1 and the input is hidden only in state 2,
			// so state 0 shows the input without a background; views missing from the layout are
			// skipped.
			textBackground.setVisibility((state == 1) ? View.VISIBLE : View.GONE);
		}
		View textInput = activity.findViewById(R.id.incall_text_view);
		if (textInput != null) {
			textInput.setVisibility((state == 2) ? View.GONE : View.VISIBLE);
		}
	}
}
