package adapter;

/**
 * What the host (AdaContext) drives: the frame loop, the GL surface, input and the
 * background/foreground switch. GameEngine implements it.
 */
public interface AdaManager {

	void destroyEGL( AdaEGL20 gl );

	void gravityChanged( float x, float y, float z );

	int getFramePerSecond();

	void updateFrame();

	void paintFrame( AdaEGL20 gl, boolean late );

	void destroy();

	void hideNotify();

	void showNotify();

	void keyPressed( int keyCode );

	void keyReleased( int keyCode );

	void pointerPressed( int x, int y );

	void pointerDragged( int x, int y );

	void pointerReleased( int x, int y );

	/** The surface changed size (frame thread). */
	void onResize( int width, int height );
}
