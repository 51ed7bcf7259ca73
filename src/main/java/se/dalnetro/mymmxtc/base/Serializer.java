package se.dalnetro.mymmxtc.base;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * Base of the file stores (Preferences, ArraySerializer): Java serialization of single objects
 * and the 4-byte big-endian lengths and counts written between them.
 */
public class Serializer {

	public static byte[] toBytes(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Returns null for bytes that don't read back as an object.
	 */
	public static Object fromBytes(byte[] bytes) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			Log.d("myMMXtc", "failed to read object: " + e);
			return null;
		}
	}

	/**
	 * Reads the next 4-byte big-endian int, as written by ByteBuffer.putInt.
	 */
	public static int getBufferElementSize(InputStream inputStream) throws IOException {
		byte[] bytes = new byte[4];
		if (inputStream.read(bytes) != 4) {
			throw new IOException("unexpected end of file");
		}
		return ByteBuffer.wrap(bytes).getInt();
	}
}
