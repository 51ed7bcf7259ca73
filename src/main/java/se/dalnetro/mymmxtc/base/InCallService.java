/*
 * Shows a call's video in a small floating window drawn over other apps and starts Core's media
 * streams for it. onCreate wires a GL render view and a hidden preview surface into an
 * AndroidVideoWindowImpl, whose callbacks hand each surface to Core once it is ready, then adds
 * only the render view to the window manager; onDestroy removes it again.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.display.GL2JNIView;

public class InCallService extends Service {

	private WindowManager windowManager;
	private AndroidVideoWindowImpl androidVideoImpl;
	private SurfaceView view;

	@Override
	public void onCreate() {
		super.onCreate();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		view = new GL2JNIView(this);
		SurfaceView previewView = new SurfaceView(this);
		// The preview surface stays invisible and is not added to the window; Core receives it as
		// the preview target once it is ready.
		previewView.setVisibility(View.INVISIBLE);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.TYPE_PHONE,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
		// Pinned from the top-left at (10, 100) with a fixed 320 by 280 size; TYPE_PHONE floats
		// over other apps and FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 10;
		params.y = 100;
		params.width = 320;
		params.height = 280;

		androidVideoImpl = new AndroidVideoWindowImpl(view, previewView);
		androidVideoImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl androidVideoWindowImpl, SurfaceView surfaceView) {
				Core.getInstance().setVideoWindow(androidVideoWindowImpl);
			}

			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindowImpl) { }

			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl androidVideoWindowImpl, SurfaceView surfaceView) {
				Core.getInstance().setVideoPreviewWindow(surfaceView);
				// Streams are started again here because the preview surface can become ready
				// after the startMediaStreams call in onCreate.
				Core.getInstance().startMediaStreams();
			}

			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindowImpl) { }
		});
		androidVideoImpl.init();

		Core core = Core.getInstance();
		core.startMediaStreams();
		core.updateCall();

		windowManager.addView(view, params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (view != null) {
			windowManager.removeView(view);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
