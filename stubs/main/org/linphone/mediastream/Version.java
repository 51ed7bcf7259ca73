/* Stand-in for the Linphone engine: Android version checks. */
package org.linphone.mediastream;

import android.os.Build;

public class Version {
	public static boolean sdkStrictlyBelow(int sdk) {
		return Build.VERSION.SDK_INT < sdk;
	}
}
