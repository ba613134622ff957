package platform;

import android.app.Activity;
import android.content.Intent;

import com.sdk.PackInitializeConfig;
import com.sdk.agent.Agent_impl;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.NPCUserListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;
import com.zenravio.weapongirl.R;

/**
 * The game's side of the channel SDK. Application creates it with its activity and itself as the
 * Actionable, hands it the lifecycle events and the scripts' platform actions, and polls
 * getState() and getResult(). Commands for the game (the "InitializeConfig" settings once the SDK
 * is ready, "RestartGame" after an account switch) go through Actionable.putAction.
 *
 * Every action is first offered to the SDK's doAction_cover (Agent_impl takes "LoginSubmit", whose
 * arguments fill npcRoleInfo); the rest are mapped here:
 *   Start, Stop, Pause, Resume, Restart, Destroy   the SDK's onStart() ... onDestroy()
 *   Result {requestCode, resultCode, Intent}       onActivityResult
 *   Intent {Intent}                                onNewIntent
 *   Exit                                           exit
 *   Login                                          login
 *   Logout                                         logout
 *   Pay {pay slots in GAME_TYPE's order}           pay(new NPCPayInfo(npcRoleInfo, args))
 *   CreateRole                                     onCreateRole(npcRoleInfo)
 *   SubmitGameInfo {flag}                          submitGameInfo(flag, npcRoleInfo)
 *   LevelUP {level}                                onLevelUP(npcRoleInfo) with the new level
 *   anything else                                  the SDK's doAction
 * The SDK is called on the UI thread; its answers may come on any thread.
 */
public class Platform implements NPCInitSDKListener, NPCUserListener, NPCExitListener, NPCPayResultListener {
    /** The SDK is starting. */
    public static final int STATE_INIT = 0;
    /** The SDK is ready, no user is signed in. */
    public static final int STATE_READY = 1;
    /** A user is signed in; the result holds its id and token. */
    public static final int STATE_LOGIN = 2;
    /**
     * A signed-in user's pay request went to the SDK; the result holds its order id. The payment
     * itself is confirmed to the game server (the order's extendInfo), not here.
     */
    public static final int STATE_PAY = 3;

    public static Platform _this;
    public static Activity activity;
    /** Selects the layout of the Pay arguments (see NPCPayInfo). */
    public static int GAME_TYPE = 1;

    public NPCRoleInfo npcRoleInfo = new NPCRoleInfo();
    public String agent;
    public String channel;

    private final Actionable actionable;
    private final String globalvar;
    private final SdkInterface sdk;
    private int state = STATE_INIT;
    private Object[] result = new Object[0];

    public Platform(Activity activity, Actionable actionable) {
        _this = this;
        Platform.activity = activity;
        this.actionable = actionable;
        agent = activity.getString(R.string.agent);
        channel = activity.getString(R.string.channel);
        globalvar = activity.getString(R.string.globalvar);

        sdk = new Agent_impl();
        sdk.activity = activity;
        sdk.platformHelper = this;
        sdk.userListener = this;
        sdk.onCreate();
        sdk.Initialize(false, false, this);
    }

    /**
     * The global vars of the string resource globalvar: comma-separated key, type, value
     * triples, e.g. "AppWillCheckExit,Boolean,true".
     */
    public String[] getGlobalvar() {
        return globalvar.length() == 0 ? new String[0] : globalvar.split(",");
    }

    public void restartGame() {
        actionable.putAction(new Object[] { "RestartGame" });
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized Object[] getResult() {
        return result;
    }

    private synchronized void setState(int state, Object[] result) {
        this.state = state;
        this.result = result;
    }

    public void doAction(final String action, final Object[] args) {
        activity.runOnUiThread(() -> dispatch(action, args));
    }

    private void dispatch(String action, Object[] args) {
        if (sdk.doAction_cover(action, args))
            return;
        if (action.equals("Start")) {
            sdk.onStart();
        } else if (action.equals("Stop")) {
            sdk.onStop();
        } else if (action.equals("Pause")) {
            sdk.onPause();
        } else if (action.equals("Resume")) {
            sdk.onResume();
        } else if (action.equals("Restart")) {
            sdk.onRestart();
        } else if (action.equals("Destroy")) {
            sdk.onDestroy();
        } else if (action.equals("Result")) {
            sdk.onActivityResult((Integer) args[0], (Integer) args[1], (Intent) args[2]);
        } else if (action.equals("Intent")) {
            sdk.onNewIntent((Intent) args[0]);
        } else if (action.equals("Exit")) {
            sdk.exit(this);
        } else if (action.equals("Login")) {
            sdk.login();
        } else if (action.equals("Logout")) {
            sdk.logout();
        } else if (action.equals("Pay")) {
            NPCPayInfo payInfo = new NPCPayInfo(npcRoleInfo, args);
            sdk.pay(payInfo, this);
            setState(STATE_PAY, new Object[] { payInfo.getOrder() });
        } else if (action.equals("CreateRole")) {
            sdk.onCreateRole(npcRoleInfo);
        } else if (action.equals("SubmitGameInfo")) {
            sdk.submitGameInfo(Integer.parseInt((String) args[0]), npcRoleInfo);
        } else if (action.equals("LevelUP")) {
            npcRoleInfo.setSubmitArgs(args);
            sdk.onLevelUP(npcRoleInfo);
        } else {
            sdk.doAction(action, args);
        }
    }

    /**
     * The SDK is ready: the game gets agent, channel and the global vars as its
     * "InitializeConfig" command.
     */
    @Override
    public void onInitFinish(int code, String msg) {
        setState(STATE_READY, new Object[0]);
        actionable.putAction(sdk.getGlobalVarStr(new PackInitializeConfig(), agent, channel));
    }

    @Override
    public void onLoginSuccess(NPCUser user, int code) {
        setState(STATE_LOGIN, new Object[] { user.getUid(), user.getToken() });
    }

    @Override
    public void onLogout(int code) {
        setState(STATE_READY, new Object[0]);
    }
}
