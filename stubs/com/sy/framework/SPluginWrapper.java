/*
 * Stand-in for the channel SDK's lifecycle hooks (com.sy.framework), which are not rebuilt here:
 * each call is recorded by name for tests to read.
 */
package com.sy.framework;

import java.util.ArrayList;
import java.util.List;

public class SPluginWrapper {
    public static final List<String> calls = new ArrayList<String>();

    public static void onStop() {
        calls.add("onStop");
    }

    public static void onStart() {
        calls.add("onStart");
    }

    public static void onPause() {
        calls.add("onPause");
    }

    public static void onResume() {
        calls.add("onResume");
    }

    public static void onRestart() {
        calls.add("onRestart");
    }
}
