/*
 * Stand-in for the phone's window surface, with BitmapSurfaceHolder: a Robolectric shadow of
 * WallpaperService.Engine whose getSurfaceHolder() returns the surface that the host attached to
 * that engine, since under Robolectric the engine is attached to no window.
 */
package JalleZo.svpmaikopunchlwp;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	SurfaceHolder surface;

	@Implementation
	public SurfaceHolder getSurfaceHolder() {
		return surface;
	}
}
