/*
 * Boots the Emulator activity under Robolectric in an 800 by 400 dp window, shows a 1280 by 720
 * surface and runs frames. It then checks the settings fixed at boot, the screen size derived from
 * the window, a frame rate near FramesPerSecond, and that getUniqueId is non-empty and returns the
 * same value twice.
 */
package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaContext;
import adapter.Host;

import engine.GameEngine;
import engine.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {

	@Test
	@Config(qualifiers = "w800dp-h400dp")
	public void bootsOnFixedAnswersAndKeepsItsUniqueId() throws Exception {
		ActivityController<Emulator> controller = Robolectric.buildActivity(Emulator.class).setup();
		Emulator emulator = controller.get();
		AdaContext view = Host.view(emulator);
		Host.showSurface(view, 1280, 720);
		assertTrue(Host.runFrames(5));

		assertEquals(500, Settings.getInt("Agent"));
		assertEquals(2, Settings.getInt("Quality"));
		assertEquals(0, Settings.getInt("OS"));
		assertTrue(Settings.getInt("startFrames") > 0);
		// 540 high fits 400 by 400/540, and 800 wide shows 1080 at that scale.
		assertEquals(1080, Settings.getInt("ScreenW"));
		assertEquals(540, Settings.getInt("ScreenH"));
		// About FramesPerSecond a second, loosely for a slow machine.
		int frames = GameEngine.getFrameCount(), fps = Settings.getInt("FramesPerSecond");
		Host.idle(1000);
		frames = GameEngine.getFrameCount() - frames;
		// Bounds run from a quarter to twice the setting, so at 30 fps any count from 7 to 60
		// passes.
		assertTrue(frames + " frames", frames >= fps / 4 && frames <= fps * 2);

		String id = emulator.getUniqueId();
		assertFalse(id.isEmpty());
		assertEquals(id, emulator.getUniqueId());

		// The surface is destroyed before the controller pauses, stops and destroys the activity.
		view.surfaceDestroyed(view.getHolder());
		controller.pause().stop().destroy();
	}
}
