package se.dalnetro.mymmxtc.base;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LinphoneUtils {

	/**
	 * Copies the raw resource rawId to fileName in the app's files directory, replacing it.
	 */
	public static void copyFromPackage(Context context, int rawId, String fileName) throws IOException {
		InputStream in = context.getResources().openRawResource(rawId);
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		out.close();
		in.close();
	}
}
