/*
 * Robolectric tests that boot the Emulator activity and check, through the game view that
 * Host.view finds, how pausing, surface changes, the accelerometer, the back key and script-opened
 * views behave. Each test gets a fresh activity from boot, and close tears it down afterwards.
 * Frames are driven with Host.runFrames and queued UI work with Host.idleLooper, so every check
 * runs after the work it waits for.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import com.zenravio.weapongirl.R;

import emulator.Emulator;

import engine.GameEngine;
import engine.InputQueue;
import engine.Music;
import engine.TestAssets;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AdaApplicationTest {
	private ActivityController<Emulator> controller;
	private Emulator app;
	private AdaContext view;

	@Before
	public void boot()
	{
		// setup() takes the activity through create, start and resume, so each test begins with a
		// running game.
		controller = Robolectric.buildActivity( Emulator.class ).setup();
		app = controller.get();
		view = Host.view( app );
	}

	@After
	public void close()
	{
		// A test may already have destroyed the activity, as the accelerometer test does, so close
		// skips the teardown then.
		if( ! app.isDestroyed() )
			controller.pause().stop().destroy();
	}

	@Test
	public void aPausedGameStopsTickingAndItsMusicAndDropsInputWhileTheLoopStillServesTheSurface() throws Exception
	{
		AtomicInteger written = new AtomicInteger();
		// Adds up every byte the shadowed audio tracks write, so the test can tell whether music
		// is still playing.
		ShadowAudioTrack.addAudioDataListener( ( track, data, format ) -> written.addAndGet( data.length ) );
		TestAssets.wav( "m.wav", 1600, 8000 );
		Host.showSurface( view, 1280, 720 );
		assertTrue( Host.runFrames( 3 ) );
		Music.play( "m.wav", true );
		// This touch goes down just before the pause. After the pause, consuming the queue must
		// give no gesture, so input from a paused game is dropped.
		view.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0 ) );
		controller.pause();
		InputQueue.consume();
		assertEquals( 0, InputQueue.getGesture() );
		int frames = GameEngine.getFrameCount();
		// The surface is torn down and shown again while paused. The loop must still handle it,
		// yet over 200 ms neither the frame count nor the written audio may grow.
		view.surfaceDestroyed( view.getHolder() );
		Host.showSurface( view, 1280, 720 );
		int paused = written.get();
		Host.idle( 200 );
		assertEquals( frames, GameEngine.getFrameCount() );
		assertEquals( paused, written.get() );

		controller.resume();
		assertTrue( Host.runFrames( 3 ) );
		// Waits at most 300 × 10 ms, about 3 s, for the music to write again after the resume.
		for( int i = 0; i < 300 && written.get() == paused; i++ )
			Thread.sleep( 10 );
		assertTrue( written.get() > paused );
		Music.stopAll();
		view.surfaceDestroyed( view.getHolder() );
	}

	@Test
	public void aSurfaceSizeChangeReachesTheEngineWhichCapturesAFrame() throws Exception
	{
		File screenshot = new File( AdaResource.getBaseDirectory(), "screenshot.png" );
		Host.showSurface( view, 1280, 720 );
		assertTrue( Host.runFrames( 2 ) );
		assertFalse( screenshot.exists() );
		// Changing the surface from 1280x720 to 960x540 must, within two frames, leave a
		// screenshot.png with content, where none existed before.
		view.surfaceChanged( view.getHolder(), PixelFormat.RGBA_8888, 960, 540 );
		assertTrue( Host.runFrames( 2 ) );
		assertTrue( screenshot.length() > 0 );
		view.surfaceDestroyed( view.getHolder() );
	}

	@Test
	public void theAccelerometerListenerGoesWithTheView()
	{
		SensorManager sensors = (SensorManager) app.getSystemService( Context.SENSOR_SERVICE );
		// Exactly one sensor listener is registered while the activity lives, and none after it is
		// destroyed.
		assertEquals( 1, shadowOf( sensors ).getListeners().size() );
		controller.pause().stop().destroy();
		assertTrue( shadowOf( sensors ).getListeners().isEmpty() );
	}

	@Test
	public void backAsksBeforeLeaving()
	{
		app.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals( app.getString( R.string.app_info_exit ), shadowOf( dialog ).getMessage().toString() );
		// The back key only opens the exit dialog; the activity finishes only once the positive
		// button is pressed and the looper has run.
		assertFalse( app.isFinishing() );
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		Host.idleLooper();
		assertTrue( app.isFinishing() );
	}

	@Test
	public void scriptViewsOpenOnTheUiThreadAndInputGivesTheTypedText() throws Exception
	{
		// The views are requested from a thread other than the UI thread, so they appear only
		// after the looper idles.
		Thread frame = new Thread( () -> {
			app.showWebView( "http://127.0.0.1/help.html", "" );
			app.showVideoView( "intro.mp4", true );
			app.showInputView( "old", "name", 8, 1 );
		} );
		frame.start();
		frame.join();
		Host.idleLooper();
		ViewGroup layout = (ViewGroup) view.getParent();
		// The children of the view's parent follow the order in which the views were opened: web,
		// then video, then input.
		WebView web = (WebView) layout.getChildAt( 1 );
		assertEquals( "http://127.0.0.1/help.html", shadowOf( web ).getLastLoadedUrl() );
		VideoView video = (VideoView) layout.getChildAt( 2 );
		assertEquals( "intro.mp4", shadowOf( video ).getVideoPath() );
		EditText input = (EditText) layout.getChildAt( 3 );
		assertEquals( "old", app.getViewData() );
		// The input view allows 8 characters, so "a much longer name" is cut to "a much l".
		input.setText( "a much longer name" );
		assertEquals( "a much l", app.getViewData() );

		// Lifting a touch on the video closes it, and the web and input views are hidden. Only one
		// child is left, and the typed text outlives the input view.
		video.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_UP, 1, 1, 0 ) );
		app.hideWebView();
		app.hideInputView();
		Host.idleLooper();
		assertEquals( 1, layout.getChildCount() );
		assertEquals( "a much l", app.getViewData() );
		assertNull( web.getParent() );
	}
}
