/*
 * Runs an OpenGL ES 2.0 frame loop on a SurfaceView and forwards key, touch and accelerometer
 * input to an AdaManager. Surface callbacks arrive on the UI thread. Each one stores an event code
 * in a shared field and blocks until the thread calling frameProcess handles it on the GL side,
 * clears the code and notifies. Each frameProcess call first handles any pending surface event. It
 * then updates, paints and swaps if the view is drawable and visible, and sleeps to hold the
 * target frame rate. The skipPaint and skipSwap counters hold back painting, swapping or the sleep
 * for a given number of frames.
 */
package adapter;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContext extends SurfaceView implements SurfaceHolder.Callback {
	
	private GLContext	context;
	private boolean		drawable;
	private boolean		visible;
	private int			fps;
	private int			frameTime;
	private SurfaceHolder 			holder;
	/**
	 * Reused by every getRunInfo call, so callers get the same array, overwritten on each call.
	 */
	private int			info[]				= new int[3];
	private AdaEGL20	adagl;
	private int			lastKeyCode;
	private boolean		lastKeyDown;
	private AdaApplication	application;
	private AdaManager		adaManager;
	private int			screenH;
	private int			screenW;
	private int			skipPaint;
	private int			skipSwap;

	private SensorEventListener listener = null; 
	private SensorManager sensorManager = null; 
	private Sensor sensor = null; 
	
	/**
	 * Static, so all instances share one lock.
	 */
	private static final Object 	surfaceLock			= new Object();
	/**
	 * 0 means none pending, 1 created, 2 destroyed and 3 changed. frameProcess resets it to 0 once
	 * handled.
	 */
	private int						surfaceEvent;
	private int						updateTime;

	private class GLContext
	{
		private EGLContext	context;
		private EGL10		egl;
		private EGLConfig	eglConfig;
		private EGLDisplay	display;
		private EGLSurface	surface;

		/**
		 * Takes the first config that matches the attribute list and asks for a client version 2
		 * (ES 2.0) context.
		 */
		public GLContext( int[] attrib )
		{
			egl = (EGL10) EGLContext.getEGL();

			display = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );

			int[] version = new int[2];
			egl.eglInitialize( display, version );

			EGLConfig[] configs = new EGLConfig[1];
			int[] num_config = new int[1];

			egl.eglChooseConfig( display, attrib, configs, 1, num_config );
			eglConfig = configs[0];

			context = egl.eglCreateContext(	display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[] {
						0x3098 /* EGL_CONTEXT_CLIENT_VERSION */,
						2,
						EGL10.EGL_NONE }
					);
		}

		/**
		 * Unbinds and destroys any earlier surface before creating the new one, then makes the
		 * context current on the calling thread.
		 */
		public GL createSurface( SurfaceHolder viewHolder )
		{
			if( surface != null )
			{
				egl.eglMakeCurrent( display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
				egl.eglDestroySurface( display, surface );
			}

			surface = egl.eglCreateWindowSurface( display, eglConfig, viewHolder, null );
			egl.eglMakeCurrent( display, surface, surface, context );

			return context.getGL();
		}

		/**
		 * Releases in order: unbind, surface, context, display. Each field is nulled, so a second
		 * call does nothing.
		 */
		public void destroy()
		{
			if( surface != null )
			{
				egl.eglMakeCurrent( display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface( display, surface );
				surface = null;
			}

			if( context != null )
			{
				egl.eglDestroyContext(display, context);
				context = null;
			}

			if( display != null )
			{
				egl.eglTerminate(display);
				display = null;
			}
		}

		public void swap()
		{
			egl.eglSwapBuffers( display, surface );
		}
	}

	/**
	 * A zero or negative time skips the sleep. An interrupt just ends the sleep early.
	 */
	private void delay( long time )
	{
		if( time > 0 ) {
			try {
				Thread.sleep( time );
			}
			catch( Exception ex )
			{
			}
		}
	}

	/**
	 * On the first change this only creates the AdaEGL20. Later changes release the old one
	 * through the manager and report the new size first.
	 */
	private void onSurfaceChanged()
	{
		System.out.println("onSurfaceChanged");
		if( adagl != null )
		{
			adaManager.destroyEGL( adagl );
			adaManager.onResize( screenW, screenH );
		}
		adagl = new AdaEGL20( screenW, screenH );
	}

	private void onSurfaceCreated()
	{
		System.out.println("onSurfaceCreated");
		try {
			// Asks for an ES 2.0 renderable window surface with an 8-bit stencil and a 24-bit
			// depth buffer.
			context = new GLContext( new int[] {
						EGL10.EGL_RENDERABLE_TYPE,
						4 /* EGL_OPENGL_ES2_BIT */,
						EGL10.EGL_SURFACE_TYPE,
						EGL10.EGL_WINDOW_BIT,
						EGL10.EGL_STENCIL_SIZE,
						8,
						EGL10.EGL_DEPTH_SIZE,
						24,
						EGL10.EGL_NONE
					}
				);
			context.createSurface( holder );
			GLES20.glDisable( GLES20.GL_SCISSOR_TEST );
			GLES20.glEnable( GLES20.GL_DITHER );
			GLES20.glDepthFunc( GLES20.GL_LEQUAL );
			GLES20.glClearStencil( 0 );
		}
		catch( Exception ex )
		{
			// A failure is only printed, so the frame loop carries on with whatever context was
			// set.
			ex.printStackTrace();
		}
	}

	private void onSurfaceDestroyed()
	{
		System.out.println("onSurfaceDestroyed");
		adaManager.destroyEGL( adagl );
		adagl = null;
		context.destroy();
	}

	/**
	 * Holds the lock while setting the code, so frameProcess cannot clear and notify before this
	 * thread is waiting.
	 */
	private void waitSurfaceEvent( int eventType )
	{
		try {
			synchronized( surfaceLock )
			{
				surfaceEvent = eventType;
				surfaceLock.wait();
			}
		}
		catch( Exception e )
		{
		}
	}

	public AdaContext( AdaApplication adaApp )
	{
		super( adaApp );
		this.application = adaApp;
		// Kept in a final local so the anonymous sensor listener can reach it.
		final AdaManager adaMng = adaApp.getAdaManager( this );
		this.adaManager = adaMng;
		sensorManager = (SensorManager) adaApp.getSystemService(
				adaApp.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		listener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];	
				adaMng.gravityChanged(x, y, z);
			}
		};
		// Stays registered until destroy unregisters it.
		sensorManager.registerListener(listener, sensor,
				SensorManager.SENSOR_DELAY_GAME);
		holder = getHolder();
		holder.addCallback( this );

		setFocusableInTouchMode( true );
		setFocusable( true );
	}

	public void surfaceChanged( SurfaceHolder holder, int format, int w, int h )
	{
		// Stored before waiting, because onSurfaceChanged reads these on the frame thread.
		screenW = w;
		screenH = h;
		waitSurfaceEvent( 3 );
	}

	public void surfaceCreated( SurfaceHolder holder )
	{
		waitSurfaceEvent( 1 );
	}

	public void surfaceDestroyed( SurfaceHolder holder )
	{
		waitSurfaceEvent( 2 );
	}

	public int[] getRunInfo()
	{
		info[0] = frameTime;
		info[1] = updateTime;
		info[2] = fps;
		return info;
	}

	public void frameProcess()
	{
		// At 30 frames per second this is 1000 / 30 = 33 ms. A rate of zero throws
		// ArithmeticException.
		int 	intervalTime	= 1000 / adaManager.getFramePerSecond();
		long 	startTime 		= System.currentTimeMillis();

		if( surfaceEvent > 0 )
		{
			switch( surfaceEvent )
			{
				case 1:
					onSurfaceCreated();
					break;

				case 2:
					onSurfaceDestroyed();
					drawable = false;
					break;
					
				case 3:
					onSurfaceChanged();
					drawable = true;
					break;
			}

			// Wakes the UI thread blocked in waitSurfaceEvent.
			synchronized( surfaceLock )
			{
				surfaceEvent = 0;
				surfaceLock.notify();
			}
		}

		long ustart = System.currentTimeMillis();
		adaManager.updateFrame();
		updateTime = (int) ( System.currentTimeMillis() - ustart );

		// Uses the previous frame's time. A 40 ms frame against 33 ms gives 7, so paintFrame is
		// told the frame is late and the swap is left out. A 20 ms frame gives -13, so the swap
		// goes ahead.
		long overTime = frameTime - intervalTime;

		if( drawable && visible )
		{
			if( skipPaint == 0 )
			{
				adaManager.paintFrame( adagl, overTime > 0 );
				if( skipSwap == 0 )
				{
					// Buffer-render mode and late frames leave the swap out.
					if( ( ! adagl.isBufferRender() ) && ( overTime < 1 ) )
						context.swap();
				}
				else
				{
					--skipSwap;
				}
			}
		}

		// Clamped to 0 to intervalTime. The 40 ms example keeps 7, the 20 ms one becomes 0.
		overTime = Math.max( 0, Math.min( overTime, intervalTime ) );
		frameTime = (int) ( System.currentTimeMillis() - startTime );

		// fps is only updated on frames that were not late. A 25 ms frame gives 1000 / 25 = 40.
		if( frameTime > 0 && overTime < 1 )
			fps = 1000 / frameTime;

		// While paints are being skipped, the sleep is also skipped and the counter drops by one
		// each frame.
		if( skipPaint == 0 )
			delay( intervalTime - frameTime - overTime );
		else
			--skipPaint;
	}

	public void destroy()
	{
		sensorManager.unregisterListener( listener );
		adaManager.destroy();
	}

	public void exitApplication()
	{
		application.finish();
	}

	/**
	 * Ignores the timing and both skip counters.
	 */
	public void forcePaint()
	{
		if( drawable && visible )
		{
			adaManager.paintFrame( adagl, false );
			context.swap();
		}
	}

	/**
	 * Always returns null.
	 */
	public Object getProperty( String key )
	{
		return null;
	}

	public void hideNotify()
	{
		adaManager.hideNotify();
		visible = false;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Repeats of the held key are dropped until it is released. A different key code always
		// gets through.
		if( lastKeyCode != keyCode || ( ! lastKeyDown ) )
		{
			lastKeyCode = keyCode;
			lastKeyDown = true;
			adaManager.keyPressed( keyCode );
		}

		return super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		// Reports a release only once, unless the key code differs from the last one.
		if( lastKeyCode != keyCode || ( lastKeyDown ) )
		{
			lastKeyCode = keyCode;
			lastKeyDown = false;
			adaManager.keyReleased( keyCode );
		}

		return super.onKeyUp( keyCode, event );
	}

	/**
	 * Coordinates are truncated to int. Only the first pointer's down, move and up are forwarded.
	 * The event is always consumed.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch( event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
				adaManager.pointerPressed( x, y );
				break;

			case MotionEvent.ACTION_MOVE:
				adaManager.pointerDragged( x, y );
				break;

			case MotionEvent.ACTION_UP:
				adaManager.pointerReleased( x, y );
				break;
		}

		return true;
	}

	/**
	 * Opens the URL with an ACTION_VIEW intent and always returns true.
	 */
	public boolean platformRequest( String url )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		application.startActivity( intent );
		return true;
	}

	public void showNotify()
	{
		adaManager.showNotify();
		visible = true;
	}

	/**
	 * The next paintCnt frames neither paint nor sleep.
	 */
	public void skipPaint( int paintCnt )
	{
		this.skipPaint = paintCnt;
	}

	/**
	 * The next swapCnt painted frames leave out the swap.
	 */
	public void skipSwap( int swapCnt )
	{
		this.skipSwap = swapCnt;
	}


	/**
	 * Whole display size from the metrics, not the surface size.
	 */
	public int[] getScreenSize() 
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int[] result = new int[2];
		result[0] = dm.widthPixels;
		result[1] = dm.heightPixels;
		return result;
	}
}
