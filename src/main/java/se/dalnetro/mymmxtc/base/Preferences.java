/*
 * Keeps string-valued preferences in a static in-memory map, with typed get and put overloads that
 * store booleans as "true"/"false" and integers as decimal text. save writes the whole map to a
 * private app file as a four-byte count followed by length-prefixed key and value records. load
 * reads that file back into the map through put. Values written before load runs stay in the map
 * unless the file has the same key, and any key not present makes get return its default.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

public class Preferences extends Serializer {

	/**
	 * Shared by every caller; each value is held as text whichever put overload wrote it.
	 */
	static HashMap<String, String> values = new HashMap<String, String>();

	public static String get(String key, String defValue) {
		String value = values.get(key);
		if (value == null)
			return defValue;

		return value;
	}

	public static boolean get(String key, boolean defValue) {
		String value = values.get(key);
		if (value == null)
			return defValue;

		// Any stored text other than exactly "true" reads as false, so "TRUE" or "1" gives false.
		return value.equals("true");
	}

	public static int get(String key, Integer defValue) {
		String value = values.get(key);
		if (value == null)
			return defValue;

		try {
			// Text such as "abc", or a number outside int range, falls back to defValue instead of
			// throwing.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static void put(String key, String value) {
		values.put(key, value);
	}

	public static void put(String key, boolean value) {
		values.put(key, value ? "true" : "false");
	}

	public static void put(String key, Integer value) {
		// String concatenation turns a null Integer into the text "null", which get(key, Integer)
		// then fails to parse and answers with the default.
		values.put(key, value + "");
	}

	private static String readString(FileInputStream inputStream) throws IOException {
		byte[] bytes = new byte[getBufferElementSize(inputStream)];
		inputStream.read(bytes);
		return (String) fromBytes(bytes);
	}

	private static void writeString(FileOutputStream outputStream, String value) throws IOException {
		byte[] bytes = toBytes(value);
		// The prefix is the byte count of the serialized form, not the character count, written as
		// four big-endian bytes.
		outputStream.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
		outputStream.write(bytes);
	}

	static void load() {
		FileInputStream fis = null;

		try {
			Context context = myMMXtcApplication.getContext();
			if (context.getFilesDir().exists()) {
				fis = context.openFileInput("myMMXtcPreferences");
				int itemCount = getBufferElementSize(fis);
				Log.d("myMMXtc", "preferences loading " + itemCount + " items");
				for (int i = 0; i < itemCount; i++) {
					String key = readString(fis);
					String value = readString(fis);
					// Loaded pairs are merged into the existing map: keys already present are
					// overwritten and other keys are kept.
					put(key, value);
				}

			}
		} catch (FileNotFoundException ex) {
			// A missing file, as on a first run, is only logged and leaves the map unchanged.
			Log.d("myMMXtc", "file not found: " + ex);
		} catch (Exception ex) {
			Log.d("myMMXtc", "failed to load data", ex);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
	}

	public static void save() {
		FileOutputStream fos = null;
		try {
			// The count written next comes from this live key set, so it matches the number of
			// pairs that follow only if the map is not changed while saving.
			Set<String> keys = values.keySet();

			// MODE_PRIVATE replaces any earlier contents of the file.
			fos = myMMXtcApplication.getContext().openFileOutput("myMMXtcPreferences", Context.MODE_PRIVATE);
			fos.write(ByteBuffer.allocate(4).putInt(keys.size()).array());

			for (String key : keys) {
				writeString(fos, key);
				writeString(fos, values.get(key));
			}

			fos.write(ByteBuffer.allocate(4).putInt(404).array());

		} catch (Exception ex) {
			Log.d("myMMXtc", "failed to save data: " + ex.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
