/*
 * Thin static wrappers over the support library's runtime-permission calls. hasPermissions stops
 * at the first permission not granted and returns true for an empty array. Both request overloads
 * do nothing on null, and the answer reaches the activity's onRequestPermissionsResult under the
 * given requestCode.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionManager {

	public static boolean isPermitted(Activity activity, String permission) {
		return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
	}

	public static boolean hasPermissions(Activity activity, String[] permissions) {
		for (String permission: permissions) {
			if (!isPermitted(activity, permission)) {
				return false;
			}
		}
		return true;
	}

	public static boolean shouldShowPermissionRationale(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	public static void request(Activity activity, int requestCode, String permission) {
		if (permission != null) {
			ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
		}
	}

	public static void request(Activity activity, int requestCode, String[] permissions) {
		if (permissions != null) {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}
}
