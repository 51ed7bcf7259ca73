package se.dalnetro.mymmxtc.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.dalnetro.mymmxtc.R;

/**
 * Cache of downloaded images, keyed by their URL
 */
public class ImageList {
	/**
	 * Images wider than this are scaled to fit a 128x128 box, keeping the aspect ratio. For
	 * example, 512x256 becomes 128x64.
	 */
	private static int MAX_IMAGE_SIZE = 128;

	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * Save entire list of images to file
	 */
	public static void save() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				ArrayList<ImageItem> images = new ArrayList<ImageItem>();
				ArraySerializer<ImageItem> serializer = new ArraySerializer<ImageItem>();
				for (Map.Entry<String, Bitmap> entry : cache.entrySet()) {
					ImageItem image = new ImageItem();
					image.setName(entry.getKey());
					image.setImage(entry.getValue());
					images.add(image);
				}
				// The whole cache is written under one name, replacing what was stored before.
				serializer.save("myMMXtcImageList", images);
				return true;
			}
		}.execute();
	}

	/**
	 * Load entire list of images from file (synchronously)
	 */
	private static void load() {
		ArraySerializer<ImageItem> serializer = new ArraySerializer<ImageItem>();
		List<ImageItem> entries = serializer.load("myMMXtcImageList");
		for (ImageItem entry : entries) {
			Bitmap bitmap = entry.getImage();
			if (bitmap != null) {
				// Only the width is checked before rescaling.
				if (bitmap.getWidth() > MAX_IMAGE_SIZE) {
					bitmap = rescale(bitmap);
				}
				cache.put(entry.getName(), bitmap);
			}
		}
	}

	/**
	 * Downloads all images not yet in the cache and saves the list if anything was new
	 */
	static class BatchImageDownloader extends AsyncTask<String, String, Boolean> {
		private List<String> addressList;

		public BatchImageDownloader(List<String> addresses) {
			addressList = addresses;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean needsSave = false;
			// Addresses already in the cache are not downloaded again.
			for (String address : addressList) {
				if (cache.containsKey(address)) {
					continue;
				}
				try {
					downloadImage(address);
				} catch (Exception ex) {
					Log.w("myMMXtc", "Failed to download image with address'" + address +"'");
				}
				needsSave = true;
			}
			if (needsSave) {
				save();
			}
			return true;
		}
	}

	/**
	 * Load list from file, then asynchroneously download all avatar images from a list of URLs and save the list.
	 *
	 * @param addresses List of URLs for images to download
	 */
	public static void preDownloadImages(final List<String> addresses) {
		Log.d("myMMXtc", "Start pre downloading " + addresses.size() + " images");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... args) {
				load();
				// Started after load(), so entries restored from file count as cached and are
				// skipped.
				new BatchImageDownloader(addresses).execute();
				return true;
			}
		}.execute();
	}

	/**
	 * Get image from cache
	 */
	public static Bitmap getImage(String address) {
		// A null address yields no image.
		if (address == null) {
			return null;
		}
		return cache.get(address);
	}

	/**
	 * Download image if not already in cache.
	 * @param address URL of image to download
	 * @param view Optional, if set apply Bitmap to this ImageView when downloaded
	 */
	public static void downloadImage(String address, ImageView view) {
		if (cache.containsKey(address)) {
			if (view != null) {
				view.setImageBitmap(cache.get(address));
			}
		} else {
			new ImageDownloader(address, view).execute();
		}
	}

	/**
	 * Return a copy of the image scaled to fit within MAX_IMAGE_SIZE
	 */
	private static Bitmap rescale(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// CENTER keeps the aspect ratio and fits the longer side to MAX_IMAGE_SIZE.
		matrix.setRectToRect(
			new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
			new RectF(0, 0, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE),
			Matrix.ScaleToFit.CENTER);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Download image synchroneously
	 */
	public static Bitmap downloadImage(String address) throws Exception {
		URL url = new URL(address);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.connect();
		Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
		if (bitmap.getWidth() > MAX_IMAGE_SIZE) {
			bitmap = rescale(bitmap);
		}
		connection.disconnect();
		// If another download for the same address finished first, its bitmap stays in the cache.
		if (!cache.containsKey(address)) {
			cache.put(address, bitmap);
		}
		return bitmap;
	}

	/**
	 * Downloads a single image and applies it to the optional ImageView
	 */
	public static class ImageDownloader extends AsyncTask<String, String, Bitmap> {
		private String address;
		private ImageView view;

		public ImageDownloader(String address, ImageView view) {
			this.address = address;
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			try {
				return ImageList.downloadImage(address);
			} catch (Exception ex) {
				Log.d("myMMXtc", "Error downloading image: " + address, ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed download shows the default contact image in the view.
			if (bitmap != null) {
				if (view != null) {
					view.setImageBitmap(bitmap);
				}
			} else {
				if (view != null) {
					view.setImageResource(R.drawable.contact_default);
				}
			}
		}
	}
}
