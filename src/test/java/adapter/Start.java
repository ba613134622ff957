/*
 * Starts the game the way a user would, either through the splash screen with its permission
 * request granted or straight into Emulator when -Dstart=emulator is set. It then gives the game's
 * view a 1280x720 surface and lets it run for three seconds. Afterwards it prints the settings,
 * the frames counted, the active scene and, for Application, the fatal status. Teardown destroys
 * the surface and then takes the activity through pause, stop and destroy.
 */
package adapter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sdk.agent.SplashActivity;
import com.zenravio.s80.Application;

import common.ChainedHashMap;

import emulator.Emulator;

import engine.GameEngine;
import engine.ResourceChecker;
import engine.ScriptBridge;

import java.time.Duration;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README): launches the game under Robolectric as a user would, from the
 * splash screen, or Emulator with -Dstart=emulator, runs it a few seconds and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception
	{
		Intent intent;
		// Any other value of the start property, or none, goes through the splash screen.
		if( "emulator".equals( System.getProperty( "start" ) ) )
			intent = new Intent( RuntimeEnvironment.getApplication(), Emulator.class );
		else
		{
			SplashActivity splash = Robolectric.buildActivity( SplashActivity.class ).setup().get();
			// 500 ms of looper time lets the splash animation finish and reach its permission
			// check.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
			ShadowActivity.PermissionsRequest request = shadowOf( splash ).getLastRequestedPermission();
			// A null request means no permission was asked for; the splash then goes straight to
			// the game.
			if( request != null )
			{
				System.out.println( "permissions granted: " + Arrays.toString( request.requestedPermissions ) );
				shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( request.requestedPermissions );
				// One PERMISSION_GRANTED result is given for each requested permission, matching
				// the grant made in the shadow application.
				int[] granted = new int[request.requestedPermissions.length];
				Arrays.fill( granted, PackageManager.PERMISSION_GRANTED );
				splash.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, granted );
			}
			// Intents with no component, such as the permission request activity, are skipped
			// until the game's intent is found.
			do {
				intent = shadowOf( splash ).getNextStartedActivity();
			} while( intent.getComponent() == null );
		}
		System.out.println( "starting " + intent.getComponent().getClassName() );
		// The class named in the intent must extend AdaApplication, or asSubclass throws.
		Class<? extends AdaApplication> game = Class.forName( intent.getComponent().getClassName() ).asSubclass( AdaApplication.class );
		ActivityController<? extends AdaApplication> controller = Robolectric.buildActivity( game, intent ).setup();
		AdaContext view = Host.view( controller.get() );
		Host.showSurface( view, 1280, 720 );
		// The frame count is global, so only the difference after the idle gives frames ticked in
		// this run.
		int frames = GameEngine.getFrameCount();
		Host.idle( 3000 );

		// The TreeMap sorts the resource keys, so the settings print in a stable order.
		TreeMap<String, String> settings = new TreeMap<String, String>();
		ChainedHashMap.HashIterator keys = ResourceChecker.resources.keyIterator();
		while( keys.hasNext() )
		{
			String key = (String) keys.next();
			settings.put( key, String.valueOf( ResourceChecker.lookup( key ) ) );
		}
		// The engine is read from the view's private adaManager field.
		GameEngine engine = ReflectionHelpers.getField( view, "adaManager" );
		ScriptBridge scene = engine.getCurrentState();
		System.out.println( "settings: " + settings );
		System.out.println( "frames ticked in 3 s: " + ( GameEngine.getFrameCount() - frames ) );
		System.out.println( "active scene: " + ( scene == null ? "none" : scene.getClass().getSimpleName() ) );
		if( controller.get() instanceof Application )
			System.out.println( "fatal error status: " + Application.status );
		view.surfaceDestroyed( view.getHolder() );
		controller.pause().stop().destroy();
	}
}
