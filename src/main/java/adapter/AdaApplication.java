package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zenravio.weapongirl.R;

import engine.EngineException;
import engine.Settings;

/**
 * The game's Activity: builds the AdaContext (which boots the engine), runs the frame thread and
 * hands the Android lifecycle, the Back key and the script views on to the game.
 */
public abstract class AdaApplication extends Activity implements AdaSupport {

	private AdaContext		context;
	private FrameLayout		layout;
	private Thread			frameThread;
	private volatile boolean	running;

	private WebView			webView;
	private VideoView		videoView;
	private EditText		inputView;
	private volatile String	viewData;

	/**
	 * Creates the game the AdaContext drives; called from the AdaContext constructor.
	 */
	public abstract AdaManager getAdaManager( AdaContext context );

	/**
	 * Sets up the platform modules before the engine boots.
	 */
	public void initMoudle()
	{
	}

	/**
	 * Runs on the frame thread before every frame.
	 */
	public void beforeFrameProcess()
	{
	}

	/**
	 * An EngineException ended a frame: code and message of the error.
	 */
	protected void onFatalError( int error_code, String error_text, boolean can_restart, String rms_path )
	{
		System.out.println( "Fatal error " + error_code + ": " + error_text );
	}

	/**
	 * Back key: asks before leaving the game.
	 */
	protected void exitConfirm()
	{
		new AlertDialog.Builder( this )
			.setMessage( R.string.app_info_exit )
			.setPositiveButton( R.string.app_info_y, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int which )
				{
					context.exitApplication();
				}
			} )
			.setNegativeButton( R.string.app_info_n, null )
			.show();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		AdaResource.initialize( this );
		initMoudle();
		context = new AdaContext( this );
		layout = new FrameLayout( this );
		layout.addView( context );
		setContentView( layout );
		context.requestFocus();

		// The surface callbacks wait until this thread handles them, so it runs until onDestroy,
		// paused or not.
		running = true;
		frameThread = new Thread( new Runnable() {
			public void run()
			{
				while( running )
				{
					try {
						beforeFrameProcess();
						context.frameProcess();
					}
					catch( EngineException ex )
					{
						onFatalError( ex.code, ex.getMessage(), false, null );
						// The failed frame skipped its own wait; keeps a lasting error from spinning.
						delay( 1000 / Settings.getInt( "FramesPerSecond" ) );
					}
				}
			}
		}, "frame" );
		frameThread.start();
	}

	private static void delay( long time )
	{
		try {
			Thread.sleep( time );
		}
		catch( InterruptedException ex )
		{
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		context.showNotify();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		context.hideNotify();
	}

	@Override
	protected void onDestroy()
	{
		running = false;
		try {
			frameThread.join();
		}
		catch( InterruptedException ex )
		{
		}
		context.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			exitConfirm();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	public void showWebView( final String url, final String title )
	{
		runOnUiThread( new Runnable() {
			public void run()
			{
				if( webView == null )
				{
					webView = new WebView( AdaApplication.this );
					layout.addView( webView );
				}
				webView.loadUrl( url );
			}
		} );
	}

	public void hideWebView()
	{
		runOnUiThread( new Runnable() {
			public void run()
			{
				if( webView != null )
				{
					layout.removeView( webView );
					webView.destroy();
					webView = null;
				}
			}
		} );
	}

	/**
	 * Plays a video file from the files directory or a URL; a skippable one ends on a touch.
	 */
	public void showVideoView( final String path, final boolean skippable )
	{
		runOnUiThread( new Runnable() {
			public void run()
			{
				if( videoView == null )
				{
					videoView = new VideoView( AdaApplication.this );
					layout.addView( videoView );
				}
				videoView.setVideoPath( AdaResource.fileIsExist( path ) ? AdaResource.getBaseDirectory() + path : path );
				videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
					public void onCompletion( MediaPlayer mp )
					{
						hideVideoView();
					}
				} );
				videoView.setOnTouchListener( new View.OnTouchListener() {
					public boolean onTouch( View v, MotionEvent event )
					{
						if( skippable && event.getAction() == MotionEvent.ACTION_UP )
							hideVideoView();
						return true;
					}
				} );
				videoView.start();
			}
		} );
	}

	public void hideVideoView()
	{
		runOnUiThread( new Runnable() {
			public void run()
			{
				if( videoView != null )
				{
					videoView.stopPlayback();
					layout.removeView( videoView );
					videoView = null;
				}
			}
		} );
	}

	/**
	 * Text input over the game: text to edit, hint, the longest text (0 = any) and the most lines.
	 */
	public void showInputView( final String text, final String hint, final int maxLength, final int maxLines )
	{
		viewData = text;
		runOnUiThread( new Runnable() {
			public void run()
			{
				if( inputView == null )
				{
					inputView = new EditText( AdaApplication.this );
					inputView.addTextChangedListener( new TextWatcher() {
						public void beforeTextChanged( CharSequence s, int start, int count, int after )
						{
						}

						public void onTextChanged( CharSequence s, int start, int before, int count )
						{
						}

						public void afterTextChanged( Editable s )
						{
							viewData = s.toString();
						}
					} );
					layout.addView( inputView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );
				}
				inputView.setFilters( maxLength > 0 ? new InputFilter[] { new InputFilter.LengthFilter( maxLength ) } : new InputFilter[0] );
				inputView.setMaxLines( Math.max( 1, maxLines ) );
				inputView.setHint( hint );
				inputView.setText( text );
				inputView.requestFocus();
			}
		} );
	}

	public void hideInputView()
	{
		runOnUiThread( new Runnable() {
			public void run()
			{
				if( inputView != null )
				{
					layout.removeView( inputView );
					inputView = null;
					context.requestFocus();
				}
			}
		} );
	}

	public String getViewData()
	{
		return viewData;
	}
}
