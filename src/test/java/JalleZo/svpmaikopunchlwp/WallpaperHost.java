/*
 * Starts the wallpaper as the phone does, with Robolectric as the phone: binds SBLiveWallpaper,
 * hands its engine a surface, runs the main Looper so that the engine's Handler draws its frames,
 * delivers taps and a home-screen scroll, and writes the last frame to a PNG. Inputs (-D): ms (run
 * time), taps ("x,y@ms;..."), offset (x pixel offset), speed and counter (picked on the settings
 * screen first), width, height, png. Its name keeps it out of mvn test; the tests use its helpers.
 */
package JalleZo.svpmaikopunchlwp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperHost {

	@Test
	public void run() throws Exception {
		String speed = System.getProperty("speed"), counter = System.getProperty("counter");
		if (speed != null || counter != null) {
			SBLiveWallpaperSettings settings = Robolectric.buildActivity(SBLiveWallpaperSettings.class).setup().get();
			if (speed != null)
				choose(settings, "speed_settings", speed);
			if (counter != null)
				choose(settings, "counter_settings", counter);
		}

		BitmapSurfaceHolder surface = new BitmapSurfaceHolder(Integer.getInteger("width", 480), Integer.getInteger("height", 800));
		SBLiveWallpaper.LwpEngine engine = start(surface);
		engine.onOffsetsChanged(0, 0, 0, 0, Integer.getInteger("offset", 0), 0);

		long now = 0;
		for (String tap : System.getProperty("taps", "").split(";")) {
			if (tap.isBlank())
				continue;
			String[] place = tap.split("@"), xy = place[0].split(",");
			long at = Long.parseLong(place[1].trim());
			idle(at - now);
			now = at;
			tap(engine, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
		}
		idle(Long.getLong("ms", 3000) - now);

		String png = System.getProperty("png", "target/wallpaper.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			surface.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("WallpaperHost: " + surface.frames + " frames drawn, last one written to " + png);
	}

	/** Binds the wallpaper, takes its engine and hands it the surface, as the phone does. */
	static SBLiveWallpaper.LwpEngine start(BitmapSurfaceHolder surface) {
		return start(SBLiveWallpaper.class, surface);
	}

	static SBLiveWallpaper.LwpEngine start(Class<? extends SBLiveWallpaper> build, BitmapSurfaceHolder surface) {
		SBLiveWallpaper service = Robolectric.setupService(build);
		SBLiveWallpaper.LwpEngine engine = (SBLiveWallpaper.LwpEngine) service.onCreateEngine();
		((ShadowWallpaperEngine) Shadow.extract(engine)).surface = surface;
		engine.onCreate(surface);
		engine.onSurfaceCreated(surface);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, surface.frame.getWidth(), surface.frame.getHeight());
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Runs the main Looper, and so the engine's frames, for ms milliseconds. */
	static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.max(ms, 0)));
	}

	static void tap(SBLiveWallpaper.LwpEngine engine, float x, float y) {
		long time = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
			engine.onTouchEvent(event);
			event.recycle();
		}
	}

	/** Opens a ListPreference of the settings screen and, once its dialog shows, picks the entry of that value. */
	static void choose(SBLiveWallpaperSettings settings, String key, String value) {
		ListPreference preference = (ListPreference) settings.findPreference(key);
		settings.getListView().performItemClick(null, preference.getOrder(), 0);
		idle(0);
		AlertDialog dialog = (AlertDialog) preference.getDialog();
		dialog.getListView().performItemClick(null, preference.findIndexOfValue(value), 0);
		idle(0);
	}
}
