package JalleZo.svpmaikopunchlwp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the wallpaper picker opens: it writes speed_settings and
 * counter_settings into the engine's SHARED_PREFS_NAME file, or shows them disabled in the demo.
 */
public class SBLiveWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(SBLiveWallpaper.SHARED_PREFS_NAME);

		if (getResources().getString(R.string.isDemo).equals("true"))
			addPreferencesFromResource(R.xml.lwp_settings_demo);
		else
			addPreferencesFromResource(R.xml.lwp_settings);
	}
}
