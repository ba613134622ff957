package adapter;

/**
 * Host services the scripts reach through GameEngine.support: the web, video and text-input views,
 * and the native functions the script bridge does not know. Called on the frame thread.
 */
public interface AdaSupport {

	void showWebView( String url, String title );

	void hideWebView();

	void showVideoView( String path, boolean skippable );

	void hideVideoView();

	void showInputView( String text, String hint, int maxLength, int maxLines );

	void hideInputView();

	/** The text typed in the input view; null when there is none. */
	String getViewData();

	/** Runs the native function name with a Variant[] of arguments into a Variant; false when unknown. */
	boolean invokeFunction( String name, Object params, Object result );
}
