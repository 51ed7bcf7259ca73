package se.dalnetro.mymmxtc.base;

import android.view.View;

/**
 * A click listener whose subclasses implement onClicked().
 */
public abstract class MMXClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		onClicked();
	}

	public abstract void onClicked();
}
