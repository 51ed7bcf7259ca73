/* Stand-in for the Linphone engine: the video window of a call, a rendering and a preview surface. It tells
 * its listener when the surfaces' holders report them created or destroyed. */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {
	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView renderingSurface;
	private final SurfaceView previewSurface;
	private VideoWindowListener listener;
	private SurfaceHolder.Callback renderingCallback;
	private SurfaceHolder.Callback previewCallback;

	public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface) {
		this.renderingSurface = renderingSurface;
		this.previewSurface = previewSurface;
	}

	public void setListener(VideoWindowListener listener) {
		this.listener = listener;
	}

	/** Starts listening to both surfaces' holders. */
	public void init() {
		renderingCallback = new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				if (listener != null) listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (listener != null) listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		};
		previewCallback = new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				if (listener != null) listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewSurface);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (listener != null) listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		};
		renderingSurface.getHolder().addCallback(renderingCallback);
		previewSurface.getHolder().addCallback(previewCallback);
	}

	/** Stops listening to the surfaces. */
	public void release() {
		renderingSurface.getHolder().removeCallback(renderingCallback);
		previewSurface.getHolder().removeCallback(previewCallback);
	}
}
