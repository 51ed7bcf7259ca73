package se.dalnetro.mymmxtc.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * A cached image and its URL, as saved by ImageList. The Bitmap is kept as PNG bytes.
 */
public class ImageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private byte[] image;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getImage() {
		if (image == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	public void setImage(Bitmap bitmap) {
		if (bitmap == null) {
			image = null;
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		image = bytes.toByteArray();
	}
}
