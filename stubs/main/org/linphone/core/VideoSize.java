/* Stand-in for the Linphone engine: a video size in pixels. */
package org.linphone.core;

public class VideoSize {
	public int width;
	public int height;

	public VideoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
