/*
 * Boots the emulator activity under Robolectric and drives its GameEngine through pause and
 * resume, touch, tilt, review, orientation and network calls. Each test gets a fresh activity from
 * boot and takes it down in close. The engine is read from the view's adaManager field, so it is
 * the same instance the dispatched touch and sensor events reach.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaContext;
import adapter.Host;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;

import emulator.Emulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest
{
	private ActivityController<Emulator> controller;
	private Emulator app;
	private AdaContext view;
	private GameEngine engine;

	@Before
	public void boot()
	{
		// setup() runs create, start and resume, so the engine and its sensor listener exist
		// before any test starts.
		controller = Robolectric.buildActivity(Emulator.class).setup();
		app = controller.get();
		view = Host.view(app);
		// Read by reflection from the view's adaManager field; if that field is renamed, every
		// test fails here.
		engine = ReflectionHelpers.getField(view, "adaManager");
	}

	@After
	public void close()
	{
		controller.pause().stop().destroy();
	}

	@Test
	public void aPausedGameStillRunsItsScriptsSoTheyCanResumeIt() throws Exception
	{
		// While paused, the load level reads 0, yet frames still tick the start scene, as the
		// growing startFrames counter shows; resume sets the level back to 100.
		engine.pauseGame();
		assertEquals(0, GameEngine.getLoadLevel());
		int ticks = Settings.getInt("startFrames");
		assertTrue(Host.runFrames(3));
		assertTrue(Settings.getInt("startFrames") > ticks);
		engine.resumeGame();
		assertEquals(100, GameEngine.getLoadLevel());
	}

	@Test
	public void touchAndTiltReachTheEngineWhileItIsActive()
	{
		touch(120, 40);
		InputQueue.consume();
		assertEquals(120, InputQueue.getCurrentX());
		assertEquals(1, InputQueue.getGesture());

		SensorEvent tilt = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 1.5f, -9.8f, 0 }).build();
		// The shadow delivers the event straight to the registered listeners; the engine reports
		// the axes in tenths, so 1.5 gives 15 and -9.8 gives -98.
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.sendSensorEventToListeners(tilt);
		assertEquals(15, engine.getGravityX());
		assertEquals(-98, engine.getGravityY());

		// With input disabled, the touch at (300, 200) never reaches the queue, and x stays at
		// 120.
		engine.setInputEnabled(false);
		touch(300, 200);
		InputQueue.consume();
		assertEquals(120, InputQueue.getCurrentX());
	}

	private void touch(int x, int y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void reviewOrientationAndNetworkGoToTheDevice()
	{
		engine.requestReview();
		assertEquals("market://details?id=com.zenravio.weapongirl", shadowOf(app).getNextStartedActivity().getDataString());

		// The main looper is idled before each read of the requested orientation; (1, 0) gives
		// portrait and (0, 1) sensor landscape.
		engine.setOrientation(1, 0);
		Host.idleLooper();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
		engine.setOrientation(0, 1);
		Host.idleLooper();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network maps to state 2, and no active network maps to 0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, engine.getNetworkState());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, engine.getNetworkState());
	}
}
