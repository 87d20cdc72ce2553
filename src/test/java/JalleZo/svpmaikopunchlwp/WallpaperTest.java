/*
 * Robolectric tests that start the wallpaper through WallpaperHost's start, idle and tap helpers
 * on a BitmapSurfaceHolder, then check frame pixels, item positions and private engine state read
 * by reflection. JUnit builds a new instance for each test, so the surface, the decoded wallpaper
 * and the prefs handle start fresh each time. OtherBuild swaps one string resource and must be set
 * before start. The last tests check Item, Pop_Item and randomInt directly.
 */
package JalleZo.svpmaikopunchlwp;

import static JalleZo.svpmaikopunchlwp.WallpaperHost.idle;
import static JalleZo.svpmaikopunchlwp.WallpaperHost.start;
import static JalleZo.svpmaikopunchlwp.WallpaperHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperTest {

	private static final int W = 480, H = 800;
	private final Context app = RuntimeEnvironment.getApplication();
	private final Bitmap wallpaper = BitmapFactory.decodeResource(app.getResources(), R.drawable.wallpaper);
	/**
	 * The assertions compare frame pixels against this colour at places where no item should be
	 * drawn.
	 */
	private final int background = wallpaper.getPixel(0, 0);
	private final BitmapSurfaceHolder surface = new BitmapSurfaceHolder(W, H);
	private final SharedPreferences prefs = app.getSharedPreferences(SBLiveWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	@Test
	public void startDrawsItemsMovingDownOverTheBackgroundWhileVisible() {
		SBLiveWallpaper.LwpEngine engine = start(surface);
		float[] startY = new float[engine.mItems.length];
		for (int i = 0; i < startY.length; i++)
			startY[i] = engine.mItems[i].getPos().y;

		idle(1000);
		// 1000 ms of idling must yield at least 90 frames, so a frame comes about every 11 ms or
		// sooner.
		assertTrue(surface.frames >= 90);
		for (int i = 0; i < startY.length; i++) {
			PointF pos = engine.mItems[i].getPos();
			assertTrue(pos.y > startY[i]);
			// Each item stays inside the width and at least partly within the height.
			assertTrue(pos.x >= 0 && pos.x + engine.mItems[i].getWidth() <= W && pos.y + engine.mItems[i].getHeight() > 0 && pos.y < H);
		}
		// The last item is taken as the one drawn on top, so nothing should cover its centre.
		Item top = engine.mItems[engine.mItems.length - 1];
		assertEquals(top.getBitmap().getPixel(0, 0), pixelAtCentre(top));
		assertEquals(background, surface.frame.getPixel(W / 2, H - 1));

		// An item one pixel past the bottom must be recycled to above the top within a single
		// short idle.
		top.setPosition(new PointF(0, H + 1));
		idle(10);
		assertTrue(top.getPos().y < 0);

		// Once the engine is hidden, the frame count must not move, so it posts no more frames.
		engine.onVisibilityChanged(false);
		int frames = surface.frames;
		idle(500);
		assertEquals(frames, surface.frames);
	}

	@Test
	public void scrollShiftsTheBackgroundByThePixelOffset() {
		// A surface as wide as the wallpaper puts its right-hand column on the background before
		// any scroll.
		BitmapSurfaceHolder wide = new BitmapSurfaceHolder(wallpaper.getWidth(), H);
		SBLiveWallpaper.LwpEngine engine = start(wide);
		assertEquals(background, wide.frame.getPixel(wallpaper.getWidth() - 1, H - 1));

		// The frame is read without idling, so handling the offset must itself draw. At -120 the
		// column width-121 shows the bitmap's last column, and width-119 lies past its edge, left
		// at the 0 that lockCanvas erases to.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -120, 0);
		assertEquals(background, wide.frame.getPixel(wallpaper.getWidth() - 121, H - 1));
		assertEquals(0, wide.frame.getPixel(wallpaper.getWidth() - 119, H - 1));
	}

	@Test
	public void everyIdOfRNamesItsResourceInThePackage() throws Exception {
		Resources res = app.getResources();
		// This walks every nested class of R and each public field in it. Each id must resolve
		// back to the same type and entry name.
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				assertEquals(type.getSimpleName() + "/" + field.getName(), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
			}
	}

	@Test
	public void settingsChosenOnTheScreenReachTheRunningEngine() {
		SBLiveWallpaper.LwpEngine engine = start(surface);
		// No code in this test writes these values, so they are present after start alone.
		assertEquals("slow", prefs.getString("speed_settings", null));
		assertEquals("hide", prefs.getString("counter_settings", null));
		idle(100);
		SBLiveWallpaperSettings settings = Robolectric.buildActivity(SBLiveWallpaperSettings.class).setup().get();
		WallpaperHost.choose(settings, "speed_settings", "fast");
		WallpaperHost.choose(settings, "counter_settings", "show");

		// Items recycled from now on take the fast speeds: at least (60 - 9) % of a hundredth of the height a frame.
		for (Item item : engine.mItems)
			item.setPosition(new PointF(0, H + 1));
		// Every item is below the bottom, so this frame recycles each one with a speed taken from
		// the new setting.
		engine.drawFrame();
		for (float step : steps(engine))
			assertTrue(step >= 51 * H / 10000f);
		assertTrue(hasCounter());

		WallpaperHost.choose(settings, "speed_settings", "none");
		Item item = engine.mItems[0];
		item.setPosition(new PointF(0, H / 2));
		engine.drawFrame();
		// With speed none, the item's centre shows the background after a frame, so nothing is
		// drawn there.
		assertEquals(background, pixelAtCentre(item));

		// A destroyed engine hears no more changes.
		engine.onDestroy();
		WallpaperHost.choose(settings, "speed_settings", "fast");
		engine.drawFrame();
		assertEquals(background, pixelAtCentre(item));
	}

	@Test
	public void startWithSpeedNoneSavedDrawsOnlyTheBackground() {
		// commit() writes synchronously, so the value is saved before start reads it.
		prefs.edit().putString("speed_settings", "none").commit();
		start(surface);
		idle(1000);
		int[] pixels = new int[W * H];
		surface.frame.getPixels(pixels, 0, W, 0, 0, W, H);
		// All 384000 pixels of the 480 x 800 frame must be the background.
		for (int pixel : pixels)
			assertEquals(background, pixel);
	}

	@Test
	public void tapTurnsAnItemIntoAPopAndRecyclesIt() throws Exception {
		SBLiveWallpaper.LwpEngine engine = start(surface);
		idle(1000);
		Item item = engine.mItems[0];
		tapCentre(engine, item);
		assertEquals(State.DYING, item.getState());
		// The hit sets the item to DYING and the streak to one.
		assertEquals(1, field(engine, "mStreakCounter"));

		// 150 ms is past the 100 ms a dying item lasts, so it is back ALIVE above the top, with
		// one pop left behind.
		idle(150);
		List<?> pops = (List<?>) field(engine, "mPopItems");
		assertEquals(1, pops.size());
		assertEquals(State.ALIVE, item.getState());
		assertTrue(item.getPos().y < 0);
		idle(400);
		assertTrue(pops.isEmpty());

		// A tap that misses resets the streak to zero.
		tap(engine, W / 2, H - 1);
		assertEquals(0, field(engine, "mStreakCounter"));
	}

	@Test
	public void everyFifthHitInARowGivesAStreakPopAndTheCounterShowsIt() throws Exception {
		prefs.edit().putString("counter_settings", "show").commit();
		OtherBuild.name = "pop_style";
		OtherBuild.value = "text";
		SBLiveWallpaper.LwpEngine engine = start(OtherBuild.class, surface);
		// The items line up across the middle, side by side and clear of the counter's band.
		for (int i = 0; i < engine.mItems.length; i++)
			engine.mItems[i].setPosition(new PointF(i * 60, H / 2));
		for (int i = 0; i < 5; i++)
			tapCentre(engine, engine.mItems[i]);

		idle(150);
		boolean streakPop = false;
		for (Object pop : (List<?>) field(engine, "mPopItems")) {
			String text = (String) field(pop, "text");
			streakPop |= "+5".equals(text);
			// Each pop is centred over its item by its own text in its own paint.
			Rect bounds = new Rect();
			((Paint) field(pop, "paint")).getTextBounds(text, 0, text.length(), bounds);
			// A pop's x is its item's x plus half the gap between the item width and the text
			// width. Removing that gap leaves i * 60, whose remainder by 60 must be exactly 0.
			assertEquals(text, 0, ((float) field(pop, "x") - (engine.mItems[0].getWidth() - bounds.width()) / 2f) % 60, 0);
		}
		assertTrue(streakPop);
		assertTrue(hasCounter());
	}

	@Test
	public void demoBuildForcesTheSlowSpeedAndHidesTheCounter() {
		// The saved fast and show must lose to the demo build's own settings.
		prefs.edit().putString("speed_settings", "fast").putString("counter_settings", "show").commit();
		OtherBuild.name = "isDemo";
		OtherBuild.value = "true";
		SBLiveWallpaper.LwpEngine engine = start(OtherBuild.class, surface);
		// Slow bases are at most 25, and a speed at most 18 above its base.
		for (float step : steps(engine))
			assertTrue(step > 0 && step <= 43 * H / 10000f);
		assertFalse(hasCounter());
	}

	@Test
	public void directionUpMovesItemsUpAndBringsThemBackAtTheBottom() {
		OtherBuild.name = "direction";
		OtherBuild.value = "up";
		SBLiveWallpaper.LwpEngine engine = start(OtherBuild.class, surface);
		for (float step : steps(engine))
			assertTrue(step < 0);
		Item item = engine.mItems[0];
		// One pixel above the top with direction up, the item must come back below the bottom
		// after one frame.
		item.setPosition(new PointF(0, -item.getHeight() - 1));
		engine.drawFrame();
		assertTrue(item.getPos().y > H);
	}

	/** The wallpaper built with another value of one of its strings, as its demo build is. */
	public static class OtherBuild extends SBLiveWallpaper {
		/**
		 * These statics outlive each test, so each test that starts OtherBuild sets both fields
		 * first.
		 */
		static String name, value;

		@Override
		public String getStringResource(String stringName) {
			return stringName.equals(name) ? value : super.getStringResource(stringName);
		}
	}

	// The rules that taps and streaks rest on

	@Test
	public void dyingItemGrowsFromItsBoxThenDiesAfter100Ms() {
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// The 10 x 10 bitmap at (20, 20) covers pixels 20 to 29.
		Item item = new Item(new PointF(20, 20), 0, bitmap);
		item.setDyingState();
		item.update(50);
		Bitmap frame = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(frame));
		// Halfway through dying, red reaches (19, 19) and (30, 30), beyond the box on both sides,
		// yet not (17, 17).
		assertEquals(Color.RED, frame.getPixel(19, 19));
		assertEquals(Color.RED, frame.getPixel(30, 30));
		assertEquals(0, frame.getPixel(17, 17));
		assertEquals(State.DYING, item.getState());

		// The two updates add up to 100 ms, which is enough to mark the item DEAD.
		item.update(50);
		assertEquals(State.DEAD, item.getState());
		assertFalse(item.isAlive());
	}

	@Test
	public void popDiesOnceItsAgeReachesItsLife() {
		Pop_Item pop = new Pop_Item(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new PointF(0, 0), 30);
		// With a life of 30, the pop is alive at age 20 and dead at 30, so it dies once age equals
		// life.
		pop.update(20);
		assertTrue(pop.isAlive());
		pop.update(10);
		assertFalse(pop.isAlive());
	}

	@Test
	public void randomIntGivesBothEndsAndNothingOutside() {
		Set<Integer> seen = new TreeSet<>();
		for (int i = 0; i < 1000; i++)
			seen.add(SBLiveWallpaper.randomInt(3, 5));
		// In 1000 draws both 3 and 5 must appear and nothing else, so both bounds are inclusive.
		assertEquals(Set.of(3, 4, 5), seen);
	}

	/** How far each item moves in the next frame. */
	private static float[] steps(SBLiveWallpaper.LwpEngine engine) {
		// Each step is the y after one drawFrame minus the y before, so positive means downward.
		float[] steps = new float[engine.mItems.length];
		for (int i = 0; i < steps.length; i++)
			steps[i] = -engine.mItems[i].getPos().y;
		engine.drawFrame();
		for (int i = 0; i < steps.length; i++)
			steps[i] += engine.mItems[i].getPos().y;
		return steps;
	}

	private int pixelAtCentre(Item item) {
		// The centre coordinates are truncated to ints before the pixel is read.
		return surface.frame.getPixel((int) (item.getPos().x + item.getWidth() / 2), (int) (item.getPos().y + item.getHeight() / 2));
	}

	private void tapCentre(SBLiveWallpaper.LwpEngine engine, Item item) {
		tap(engine, item.getPos().x + item.getWidth() / 2, item.getPos().y + item.getHeight() / 2);
	}

	/** True when the streak counter's colour shows in the band above a third of the height. */
	private boolean hasCounter() {
		int colour = app.getResources().getColor(R.color.font_color_streak);
		// The band is the 64 rows just above H / 3, which for H = 800 are rows 202 to 265.
		for (int y = H / 3 - 64; y < H / 3; y++)
			for (int x = 0; x < W; x++)
				if (surface.frame.getPixel(x, y) == colour)
					return true;
		return false;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the owner's own class, and setAccessible lets private
		// fields be read.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
