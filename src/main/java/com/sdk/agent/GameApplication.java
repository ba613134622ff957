/*
 * Application subclass that adds nothing to the Application it extends.
 */
package com.sdk.agent;

import com.zenravio.s80.Application;

public class GameApplication extends Application {
}
