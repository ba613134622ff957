package adapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import engine.GameEngine;

/**
 * The device's part for tests and the start command: finds the game view, hands it the surface
 * callbacks a window would send, and lets the frame thread run while the main looper is served.
 */
public final class Host {
	private Host()
	{
	}

	public static AdaContext view( Activity activity )
	{
		return find( activity.getWindow().getDecorView() );
	}

	private static AdaContext find( View view )
	{
		if( view instanceof AdaContext )
			return (AdaContext) view;
		if( view instanceof ViewGroup )
		{
			for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
			{
				AdaContext found = find( ( (ViewGroup) view ).getChildAt( i ) );
				if( found != null )
					return found;
			}
		}
		return null;
	}

	/** Surface created, then sized; each call returns once the frame thread has handled it. */
	public static void showSurface( AdaContext view, int width, int height )
	{
		view.surfaceCreated( view.getHolder() );
		view.surfaceChanged( view.getHolder(), PixelFormat.RGBA_8888, width, height );
	}

	/** Serves the main looper until the engine has counted frames more frames (10 s at most). */
	public static boolean runFrames( int frames ) throws InterruptedException
	{
		int end = GameEngine.getFrameCount() + frames;
		long deadline = System.currentTimeMillis() + 10000;
		while( GameEngine.getFrameCount() < end && System.currentTimeMillis() < deadline )
			idle( 10 );
		return GameEngine.getFrameCount() >= end;
	}

	public static void idleLooper()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Serves the main looper for about ms milliseconds of wall time. */
	public static void idle( long ms ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		do {
			idleLooper();
			Thread.sleep( 5 );
		} while( System.currentTimeMillis() < end );
	}
}
