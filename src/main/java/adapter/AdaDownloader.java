/*
 * Performs one HTTP request on a dedicated worker thread started by the constructor. Callers post
 * a request code and then poll the state the worker writes back. getContentSize opens the
 * connection and sends a GET or POST, and download then reads exactly the announced number of
 * bytes from that same connection. So setRequest must come before getContentSize, which must
 * succeed before download. close stops the worker and drops the connection.
 */
package adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public final class AdaDownloader implements Runnable 
{
	/**
	 * Negative, so these states never clash with a real byte count.
	 */
	public static final int State_Doing			= -2;
	public static final int State_Error			= -1;
	public static final int State_Unknow		= -3;

	/**
	 * type holds one of these codes, or 0 when no request is pending.
	 */
	private static final int Type_GetCSize		= 1;
	private static final int Type_Download		= 2;
	private static final int Type_Close			= 3;

	/**
	 * Written by the worker thread and read by callers.
	 */
	private volatile byte[]	content;
	private volatile int	cSize 		= State_Unknow;
	private Downloader	downloader;
	private int			rSize 		= State_Unknow;
	private boolean 	running		= true;
	private int 		type;
	private Thread 		thread;

	private static class Downloader 
	{
		private String 				args;
		private int 				cSize;
		private HttpURLConnection 	connection;
		private byte[]				data;
		private InputStream 		is;
		private String 				httpURL;
		private boolean 			post;
		private Proxy				proxy;
		private volatile int		rSize;

		public Downloader( String httpURL )
		{
			this.httpURL 	= httpURL;
			this.proxy 		= detectProxy();
		}

		public void cancel()
		{
			if( connection != null )
				connection.disconnect();

			if( is != null )
			{
				try {
					is.close();
				}
				catch( Exception e )
				{
				}
				is = null;
			}
		}

		/**
		 * Needs the connection opened by getContentSize. It reads in chunks of at most 8 KB
		 * without passing cSize: 20000 bytes arrive as 8192, 8192 and 3616. The buffer starts at
		 * no more than 64 KB.
		 */
		public byte[] download()
		{
			try {
				is = connection.getInputStream();
				rSize = 0;
				ByteArrayOutputStream rData = new ByteArrayOutputStream( Math.max( 0, Math.min( cSize, 64 * 1024 ) ) );
				byte[] buffer = new byte[8192];
				while( rSize < cSize )
				{
					int len = is.read( buffer, 0, Math.min( buffer.length, cSize - rSize ) );
					// An early end of stream turns into State_Error and a null result.
					if( len < 0 )
					{
						throw new EOFException();
					}
					rData.write( buffer, 0, len );
					rSize += len;
				}
				return rData.toByteArray();
			}
			catch( Exception e )
			{
				rSize = State_Error;
				if( connection != null ) 
				{
					connection.disconnect();
				}
			}
			finally
			{
				if( is != null )
				{
					try {
						is.close();
					}
					catch( Exception e )
					{
					}
					is = null;
				}
			}

			return null;
		}

		/**
		 * For a GET, or a POST with a raw body, args is appended to the URL: "...?a=1" plus "b=2"
		 * gives "...?a=1&b=2". For a POST without a body, args becomes the UTF-8 body. Returns -1
		 * on a non-200 response, a missing length or any failure.
		 */
		public int getContentSize()
		{
			if( ( ! post ) || ( data != null ) )
			{
				if( args != null )
				{
					httpURL += httpURL.lastIndexOf( "?" ) == -1 ? "?" : "&";
					httpURL	+= args;	
				}
			}        	
			try {    
				if( proxy != null )
				{
					connection = (HttpURLConnection) new URL( httpURL ).openConnection( proxy );
				}
				else
				{
					connection = (HttpURLConnection) new URL( httpURL ).openConnection();	
				}

				connection.setRequestProperty( "ContentType", "multipart/form-data" );
				// Asks for an uncompressed body, so the content length matches the bytes read.
				connection.setRequestProperty( "Accept-Encoding", "identity" );
				connection.setConnectTimeout( 10 * 1000 );
				connection.setReadTimeout( 10 * 1000 );
				connection.setUseCaches( false );
				connection.setDoInput( true );
				if( post && ( args != null || data != null ) )
				{
					if( data == null )
					{
						data = args.getBytes( "utf-8" );
					}
					connection.setRequestMethod( "POST" );
					connection.setDoOutput( true );
					connection.setRequestProperty( "Content-Length", String.valueOf( data.length ) );
					connection.connect();           
					OutputStream out = connection.getOutputStream();
					out.write( data );
					out.close();
				}
				else
				{
					connection.setRequestMethod( "GET" );
					connection.connect();
				}               
				int responseCode = connection.getResponseCode();
				System.out.println("responseCode=" + responseCode);
				if( responseCode == HttpURLConnection.HTTP_OK )
				{
					cSize = connection.getContentLength();
					System.out.println("contentSize=" + cSize);
					if( cSize != -1 )
					{
						return cSize;
					}
				}
				throw new RuntimeException();
			}
			catch( Exception e )
			{
				if( connection != null )
				{
					connection.disconnect();
				}
			}
			return -1;
		}

		public int getReceiveSize()
		{
			return rSize;
		}

		public void setRequest( String args, boolean post )
		{
			this.args = args;
			this.post = post;
		}

		public void setRequest( String args, byte[] data )
		{
			this.args = args;
			this.data = data;
			this.post = true;
		}
	}

	public static Proxy detectProxy()
	{
		ConnectivityManager manager = (ConnectivityManager) AdaResource.context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();

		// A proxy is used on the mobile network only, and there only when the system proxy host is
		// set.
		if( networkinfo != null && networkinfo.isAvailable() && networkinfo.getType() == ConnectivityManager.TYPE_MOBILE )
		{
			String h = System.getProperty( "http.proxyHost" );
			if( h != null && h.length() > 0 )
			{
				String p = System.getProperty( "http.proxyPort" );
				int port = Integer.parseInt( p );
				InetSocketAddress sa = new InetSocketAddress( h, port );
				return new Proxy( Proxy.Type.HTTP, sa );
			}
		}
		return null;
	}

	/**
	 * Sends the request on the calling thread, blocking it, and discards the response.
	 */
	public static void httpNotify( String httpURL )
	{
		HttpURLConnection.setFollowRedirects( true );
		Downloader d = new Downloader( httpURL );
		d.getContentSize();
		d.cancel();
	}

	public AdaDownloader( String httpURL )
	{
		System.out.println("Create connect httpURL=" + httpURL);
		HttpURLConnection.setFollowRedirects( true );		
		this.downloader = new Downloader( httpURL );
		this.thread = new Thread( this );
		this.thread.start();
	}

	/**
	 * The interrupt breaks the worker out of wait. It then reads Type_Close, cancels the
	 * connection and returns, and join waits for that.
	 */
	public void close()
	{
		type	= Type_Close;
		running = false;
		try
		{
			thread.interrupt();
			thread.join();
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Ignored while a download is running. Clears the previous content.
	 */
	public void download()
	{
		if( rSize != State_Doing )
		{
			content = null;
			rSize = State_Doing;
			synchronized( this )
			{
				type = Type_Download;
				this.notify();
			}
		}
	}

	/**
	 * Null until a download finishes without error.
	 */
	public byte[] getContent()
	{
		return content;
	}

	/**
	 * The first call posts the request and returns State_Doing. Later calls return the worker's
	 * result, where a failure of -1 equals State_Error.
	 */
	public int getContentSize()
	{
		if( cSize == State_Unknow )
		{
			cSize = State_Doing;
			synchronized( this )
			{
				// Set under the lock, where the worker takes and clears it, so it is not lost.
				type = Type_GetCSize;
				this.notify();
			}
		}
		return cSize;
	}

	/**
	 * State_Unknow until download is asked for; then the bytes received, or State_Error once the
	 * download has failed.
	 */
	public int getReceiveSize()
	{
		return rSize == State_Unknow ? rSize : ( rSize = downloader.getReceiveSize() );
	}

	public void run()
	{
		while( running )
		{
			int request;
			synchronized( this )
			{
				try {
					// Waits only while no request is pending, so a request made before the
					// worker got here is not lost.
					while( type == 0 )
						this.wait();
				}
				catch( Exception e )
				{
				}
				request = type;
				type = 0;
			}
			// Type_Close, or any other code, cancels the connection and ends the thread.
			switch( request )
			{
				case Type_GetCSize:
					cSize = downloader.getContentSize();
					break;
				case Type_Download:
					content = downloader.download();
					break;
				default:
					downloader.cancel();
					return;
			}
		}
	}

	/**
	 * The arguments only reach the URL or body on the next getContentSize.
	 */
	public void setRequest( String args, boolean post )
	{ 
		System.out.println("args="+args+" post="+post);
		downloader.setRequest( args, post );
	}

	public void setRequest( String args, byte[] data )
	{
		downloader.setRequest( args, data );
	}
}
