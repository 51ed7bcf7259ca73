package se.dalnetro.mymmxtc.incall;

import android.widget.ImageButton;

import se.dalnetro.mymmxtc.activity.InCallActivity;

/**
 * One in-call button in the slot btnId of the in-call layout. onCreate finds and sets up the
 * button, onResume refreshes it when the screen resumes.
 */
public abstract class InCallButton {

	private int btnId;
	protected ImageButton imageButton = null;

	public InCallButton(int btnId) {
		this.btnId = btnId;
	}

	public int getResourceId() {
		return btnId;
	}

	public abstract void onCreate(InCallActivity activity);

	public abstract void onResume(InCallActivity activity);

	/**
	 * The slot's background turns dark and the icon opaque.
	 */
	protected void enableButton(ImageButton button) {
		button.setEnabled(true);
		button.setAlpha(1.0f);
	}

	/**
	 * The slot's background turns pale and the icon faint; clicks are ignored.
	 */
	protected void disableButton(ImageButton button) {
		button.setEnabled(false);
		button.setAlpha(0.4f);
	}
}
