package se.dalnetro.mymmxtc.base;

import android.view.View;

/**
 * An action placed by ActionManager in a free slot view.
 */
public interface Action {

	void init(View view);
}
