/*
 * Stand-in for the phone's window surface, with ShadowWallpaperEngine: a SurfaceHolder whose
 * lockCanvas() clears a width x height Bitmap and draws into it, counting the frames posted.
 */
package JalleZo.svpmaikopunchlwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

class BitmapSurfaceHolder implements SurfaceHolder {

	final Bitmap frame;
	int frames;

	BitmapSurfaceHolder(int width, int height) {
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public Canvas lockCanvas() {
		frame.eraseColor(0);
		return new Canvas(frame);
	}

	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	public void unlockCanvasAndPost(Canvas canvas) {
		frames++;
	}

	public Rect getSurfaceFrame() {
		return new Rect(0, 0, frame.getWidth(), frame.getHeight());
	}

	public Surface getSurface() {
		return null;
	}

	public boolean isCreating() {
		return false;
	}

	public void addCallback(Callback callback) {}
	public void removeCallback(Callback callback) {}
	public void setType(int type) {}
	public void setFixedSize(int width, int height) {}
	public void setSizeFromLayout() {}
	public void setFormat(int format) {}
	public void setKeepScreenOn(boolean screenOn) {}
}
