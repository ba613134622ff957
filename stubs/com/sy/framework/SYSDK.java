/*
 * Stand-in for the channel's sign-in and billing SDK (com.sy.framework), which is not rebuilt here:
 * only the members the project calls, answering through SYSDKPlatform's listener.
 */
package com.sy.framework;

import android.app.Activity;

import com.sy.framework.platform.SYSDKPlatform;

import java.util.HashMap;
import java.util.Map;

public class SYSDK {
    private static final SYSDK instance = new SYSDK();

    private Map<String, String> params;

    public static SYSDK getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
    }

    /**
     * Keeps the game's parameters (name, shortName, direction) and answers 1 (initialised).
     */
    public void init(Activity activity, Map<String, String> params) {
        this.params = new HashMap<String, String>(params);
        SYSDKPlatform.getInstance().answer(1, null);
    }

    public void release() {
    }

    public Map<String, String> getParams() {
        return params;
    }
}
