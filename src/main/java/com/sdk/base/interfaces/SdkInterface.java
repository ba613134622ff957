package com.sdk.base.interfaces;

import android.app.Activity;
import android.content.Intent;

import com.sdk.PackInitializeConfig;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import platform.Platform;

/**
 * The game-facing side of a channel SDK. Platform creates the implementation, sets activity,
 * platformHelper and userListener, then calls onCreate() and Initialize(). The lifecycle and role
 * methods are hooks: the bodies here do nothing, an implementation overrides the ones its SDK
 * needs and calls super.
 */
public abstract class SdkInterface {
    public Activity activity;
    public Platform platformHelper;
    public NPCUserListener userListener;

    public void onCreate() {
    }

    /**
     * Runs before Platform's own mapping of an action. Returns true when the action was handled
     * here, so Platform does nothing more with it.
     */
    public boolean doAction_cover(String action, Object[] args) {
        return false;
    }

    /**
     * Actions that Platform does not map itself.
     */
    public void doAction(String action, Object[] args) {
    }

    public void onCreateRole(NPCRoleInfo roleInfo) {
    }

    public void submitGameInfo(int flag, NPCRoleInfo roleInfo) {
    }

    public void onLevelUP(NPCRoleInfo roleInfo) {
    }

    /**
     * Fills config with agent, channel and the global vars, and returns its command array.
     */
    public abstract String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel);

    /**
     * Calls listener.onInitFinish once the SDK is ready.
     */
    public abstract void Initialize(boolean debug, boolean fcmFlag, NPCInitSDKListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void exit(NPCExitListener listener);

    public abstract void pay(NPCPayInfo payInfo, NPCPayResultListener listener);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onDestroy() {
    }

    public void onStop() {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }
}
