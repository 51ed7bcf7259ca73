/* Stand-in for the Linphone engine: device-specific checks. */
package org.linphone.mediastream.video.capture.hwconf;

import android.os.Build;

public class Hacks {
	/** Model numbers of the first Samsung Galaxy S and its carrier variants. */
	private static final String[] GALAXY_S = {"GT-I9000", "GT-I9003", "GT-I9010", "SGH-I896", "SGH-I897", "SGH-T959",
		"SCH-I400", "SCH-I500", "SPH-D700", "SHW-M110S", "SC-02B"};

	/** True on Galaxy S models only, which need the call-mode switch for the speaker. */
	public static boolean needGalaxySAudioHack() {
		for (String model : GALAXY_S) {
			if (Build.MODEL != null && Build.MODEL.startsWith(model)) {
				return true;
			}
		}
		return false;
	}
}
