package se.dalnetro.mymmxtc.base;

import android.graphics.Color;

public class Util {

	/**
	 * Returns background when textColor is too close to it in brightness to be read, so the text
	 * needs to change; otherwise returns textColor. Brightness is (299 R + 587 G + 114 B) / 1000,
	 * and at least 125 apart counts as readable.
	 */
	public static int textColorNeedsToChange(int textColor, int background) {
		if (Math.abs(brightness(textColor) - brightness(background)) < 125) {
			return background;
		}
		return textColor;
	}

	private static int brightness(int color) {
		return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
	}
}
