package se.dalnetro.mymmxtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import se.dalnetro.mymmxtc.base.Core;

/**
 * The in-call keypad (dialer_incall_dtmf); its 12 keys btn_ui_dialer_* are its children in the
 * layout and InCallActivity sends their digits.
 */
public class Dtmf extends LinearLayout {

	public Dtmf(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Closes the soft keyboard of the text fields so it does not cover the keypad.
	 */
	public void hideMenu() {
		Core.getInstance().hideKeyBoard();
	}
}
