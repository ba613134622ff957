package com.sdk.base.interfaces;

public interface NPCInitSDKListener {
    /**
     * The SDK finished its start; code 0 means ready.
     */
    void onInitFinish(int code, String msg);
}
