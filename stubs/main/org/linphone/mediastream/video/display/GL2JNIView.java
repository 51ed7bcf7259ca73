/* Stand-in for the Linphone engine: the OpenGL view remote video is drawn on. No video arrives here, so it sets
 * no renderer and starts no GL thread; its surface callbacks do nothing (it also works under Robolectric). */
package org.linphone.mediastream.video.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class GL2JNIView extends GLSurfaceView {
	public GL2JNIView(Context context) {
		super(context);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
		finishDrawing.run();
	}
}
