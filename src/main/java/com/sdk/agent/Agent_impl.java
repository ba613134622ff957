/*
 * Bridges the game's SDK interface to the SYSDK platform. Lifecycle events are forwarded to
 * SPluginWrapper, and login, logout, exit and pay become platform calls built from string
 * parameter maps. Role data goes out through setRoleInfo. Every platform result comes back through
 * the one listener registered in setInitSDKListener, keyed by a numeric code, and is routed to
 * userListener, the init listener or the activity. Init finishes only after both the game's
 * Initialize call and the platform's init result have arrived, in either order.
 */
package com.sdk.agent;

import android.util.Log;

import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;
import com.sy.framework.SPluginWrapper;
import com.sy.framework.SYSDK;
import com.sy.framework.platform.SYSDKPlatform;

import common.BlendState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import platform.Platform;

public class Agent_impl extends SdkInterface {
    /**
     * Pool of 62 letters and digits for generateString; its length matches the nextInt(62) bound
     * used there.
     */
    public static final String ALLCHAR = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Parsed by saveDB from the game's saveDB action and only logged here.
     */
    private String account_id;

    NPCPayResultListener myPayListener;

    long roleCTimeM;
    boolean isLoging = false;
    boolean isCreate = false;
    boolean isCreateRole = false;
    /**
     * gameInit and sdkInit are the two halves of the init handshake checked by InitSuccess; each
     * is set by its own side, and both are reset once the listener fires.
     */
    boolean gameInit = false;
    boolean sdkInit = false;
    // The platform's init result passed to onInitFinish: 0 ready, or its failure code.
    int sdkInitCode = 0;
    NPCInitSDKListener initSDKListener;
    /**
     * Cleared when an account switch restarts the game, so the next login() skips doLogin once and
     * then sets it back.
     */
    boolean isShowLogin = true;
    /**
     * Level string sent by reportGameInfoToSdk: "1" after onCreateRole, otherwise the level from
     * the last submitGameInfo, and null until one of them runs.
     */
    String roleLevel;

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is registered before init so that init's result, codes 1 and 2, is handled.
        setInitSDKListener();

        //sdk初始参数设置
        Map<String, String> params = new HashMap<>();
        // 游戏名称
        params.put("name", "兵器少女【0.1折】（全渠道专服）");
        // 游戏简称
        params.put("shortName", "bqsnldyzqqdzf");
        // 横竖屏设置
        params.put("direction", "0");
        SYSDK.getInstance().setDebug(false);
        SYSDK.getInstance().init(activity, params);

    }


    @Override
    public boolean doAction_cover(String action, Object[] args) {
        // LoginSubmit is consumed here, and returning true keeps the base class from handling it.
        // With 11 args, index 10 holds the creation time as decimal text, e.g. "123" becomes 123L,
        // and non-numeric text throws NumberFormatException. Any other length is still submitted,
        // just without a time.
        if (action.equalsIgnoreCase("LoginSubmit")) {
            if (args.length == 1) {
                // 单个参数时不记录创角时间
            } else if (args.length == 11) {
                roleCTimeM = Long.parseLong((String) args[10]);
            }
            loginSubmit(args);
            return true;
        }
        return super.doAction_cover(action, args);
    }

    @Override
    public void doAction(String action, Object[] args) {

        // Only saveDB changes state; SecondLogin and Level_up are only logged.
        if (action.equalsIgnoreCase("SecondLogin")) {
            Log.i("SdkInvoker", "SecondLogin" + Arrays.toString(args));
        }

        //保存 Account_id
        if (action.equalsIgnoreCase("saveDB")) {
            saveDB(action, args);
        }
        if (action.equalsIgnoreCase("Level_up")) {
            Log.i("SdkInvoker", "Level_up" + Arrays.toString(args));
        }
    }

    @Override
    public void onCreateRole(NPCRoleInfo roleInfo) {
        super.onCreateRole(roleInfo);
        // A new role starts at level "1", and isCreateRole makes the next loginSubmit report it as
        // a new role.
        roleLevel = "1";
        isCreateRole = true;
    }

    private void loginSubmit(Object[] args) {
        // The submit args are stored on the shared Platform role info first, so the report reads
        // the fresh values.
        Platform._this.npcRoleInfo.setSubmitArgs(args);
        if (isCreateRole) {//上报游戏数据
            reportGameInfoToSdk(Platform._this.npcRoleInfo, "1");
        }
    }


    @Override
    public void submitGameInfo(int flag, NPCRoleInfo roleInfo) {
        super.submitGameInfo(flag, roleInfo);
        roleLevel = "" + roleInfo.getRoleLevel();
        reportGameInfoToSdk(roleInfo, "0");
    }

    /**
     * Sends the role with fixed party, VIP and balance values. For a new role, the "1" report is
     * followed by the same role as "0" after a 2 s pause. Any exception from the getters or the
     * platform is caught and logged, so none reaches the caller.
     */
    private void reportGameInfoToSdk(NPCRoleInfo roleInfo, String isNewRole) {
        try {
            Log.e("SdkInvoker", isNewRole);
            Map<String, String> params = new HashMap<String, String>();
            params.put("roleId", roleInfo.getRoleId());
            params.put("roleName", roleInfo.getRoleName());
            params.put("zoneId", roleInfo.getServerId());
            params.put("zoneName", roleInfo.getServerName());
            params.put("partyName", "无");
            params.put("roleLevel", roleLevel);
            params.put("roleVipLevel", "0");
            params.put("balance", "0");
            params.put("isNewRole", isNewRole);
            SYSDKPlatform.getInstance().setRoleInfo(params);

            // 新建角色后再以非新角色身份提交一次
            if (isCreateRole) {
                // Cleared before the nested call so the recursion stops after one extra report.
                isCreateRole = false;
                try {
                    // Blocks the calling thread for 2000 ms before the second report.
                    Thread.sleep(2000);
                    reportGameInfoToSdk(roleInfo, "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            Log.e("SdkInvoker", "取值失败");
        }
    }


    @Override
    public void onLevelUP(NPCRoleInfo roleInfo) {
        super.onLevelUP(roleInfo);
        // Sends the level minus one, e.g. level 5 is sent as 4.
        SYSDKPlatform.getInstance().onRoleLevelUpgrade(roleInfo.getRoleLevel() - 1);
    }

    private void saveDB(String action, Object[] args) {
        // account_id 位于 "_" 与 "@" 之间
        account_id = ((String) args[1]).split("_")[1].split("@")[0];
        Log.d("SdkInvoker", "account_id: " + account_id);
    }

    @Override
    public String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel) {
        // Agent and channel are set before the platform's global vars are appended, and the result
        // is the config flattened to an array.
        config.setAgent(agent);
        config.setChannel(channel);
        String[] vars = platformHelper.getGlobalvar();
        Log.d("SdkInvoker", "addGlobalVars:" + Arrays.toString(vars));
        config.addArgsFromArray(vars);
        return config.toArray();
    }

    @Override
    public void Initialize(final boolean debug, final boolean fcmFlag, final NPCInitSDKListener listener) {
        // If the platform's init result has already arrived, InitSuccess fires at once; otherwise
        // it fires later from the listener.
        initSDKListener = listener;
        gameInit = true;
        InitSuccess();

    }

    private void InitSuccess() {
        // Whichever side arrives second triggers the callback, and the code is 0 on success or 2
        // on failure. Both flags are reset, so a repeat needs both sides again.
        if (gameInit && sdkInit) {//游戏与sdk都初始化完成后回调
            gameInit = false;
            sdkInit = false;
            initSDKListener.onInitFinish(sdkInitCode, "");
        }
    }

    @Override
    public void login() {
        isLoging = true;
        // After an account switch this call only re-arms the flag and shows no login UI.
        if (isShowLogin) {
            SYSDKPlatform.getInstance().doLogin();
        } else {
            isShowLogin = true;
        }
    }

    @Override
    public void logout() {
        // The game hears of the logout with code 0 before the switch; the platform's result then
        // arrives as code 5 or 6.
        userListener.onLogout(0);
        SYSDKPlatform.getInstance().doAccountSwitch();
    }

    @Override
    public void exit(NPCExitListener listener) {
        // The platform's exit confirmation arrives as code 9 or 10, which finishes the activity;
        // the SDK is released at onDestroy, so a cancelled exit leaves it running.
        SYSDKPlatform.getInstance().doExit();
    }

    @Override
    public void pay(NPCPayInfo payInfo, NPCPayResultListener listener) {
        // The price must be integer text: "6" gives spm "6" and productId "20006". Text like
        // "6.00" throws NumberFormatException before any platform call.
        String spm = "" + Integer.parseInt(payInfo.getPrice());

        BlendState.md5(payInfo.getRoleInfo().getRoleId() + System.currentTimeMillis());
        String productId = "2000" + spm;
        // Agent and channel are appended with underscores, e.g. "abc" becomes
        // "abc_<agent>_<channel>".
        String ext2 = payInfo.getExt2() + "_"+ platformHelper.agent + "_"+ platformHelper.channel;
        Log.e("SdkInvoker", ext2);
        Map<String, String> params = new HashMap<String, String>();
        params.put("productId", productId);
        params.put("productName", "购买游戏道具");
        params.put("productDesc", "购买游戏道具");
        params.put("productPrice", spm);
        params.put("productCount", "1");
        params.put("productType", "0");
        params.put("coinName", "钻石");
        params.put("coinRate", "100");
        params.put("extendInfo", ext2);
        params.put("roleId", payInfo.getRoleInfo().getRoleId());
        params.put("roleName", payInfo.getRoleInfo().getRoleName());
        params.put("zoneId", payInfo.getRoleInfo().getServerId());
        params.put("zoneName", payInfo.getRoleInfo().getServerName());
        params.put("partyName", "无");
        params.put("roleLevel", "" + payInfo.getRoleInfo().getRoleLevel());
        params.put("roleVipLevel", "0");
        params.put("balance", "0");
        SYSDKPlatform.getInstance().doPay(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SYSDK.getInstance().release();
    }

    /**
     * Builds key=value pairs in sorted key order, with no separator, skipping sign, signType and
     * null values, then appends key and returns the lowercased MD5. For {b:"2", a:"1", sign:"x"}
     * with key "K", the source string is "a=1b=2K".
     */
    public static String sign(Map<String, String> source, String key) {
        SortedMap<String, String> sortedMap = new TreeMap(source);
        StringBuilder sb = new StringBuilder(1024);
        Iterator iterator = sortedMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, String> entry = (Entry) iterator.next();
            if (!"sign".equals(entry.getKey()) && !"signType".equals(entry.getKey())) {
                if (entry.getValue() != null) {
                    sb.append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
        }

        sb.append(key);
        // Every '&' is removed from the whole string, including ones inside values and the key.
        String signSrc = sb.toString().replaceAll("&", "");
        return BlendState.md5(signSrc).toLowerCase();
    }

    /**
     * A length of 0 or less yields "", and each call uses a fresh Random.
     */
    public static String generateString(int length) {
        StringBuffer sb = new StringBuffer();
        Random random = new Random();

        for (int i = 0; i < length; ++i) {
            sb.append(ALLCHAR.charAt(random.nextInt(62)));
        }

        return sb.toString();
    }

    private void setInitSDKListener() {
        // One handler serves all platform results: codes 1 and 2 are init, 3 and 4 login, 5 and 6
        // account switch, 7 and 8 pay, 9 and 10 exit, 13 and 14 identity query; other codes are
        // only logged.
        SYSDKPlatform.getInstance().setListener((code, result) -> {
            String msg = null;

            switch (code) {
                case 1:
                    sdkInit = true;
                    InitSuccess();
                    msg = "初始化成功";
                    break;
                case 2:
                    // A failure completes the handshake too, so the game is told its code.
                    sdkInit = true;
                    // Records 2 as the code passed to onInitFinish.
                    sdkInitCode = code;
                    InitSuccess();
                    msg = "初始化失败";
                    break;
                case 3:
                    String userId = result.get("userId");
                    String token = result.get("token");
                    String platformId = result.get("platformId");

                    // The game's user gets the platform's userId and token and is reported with
                    // code 0.
                    NPCUser user = new NPCUser();
                    user.setUid(userId);
                    user.setToken(token);
                    userListener.onLoginSuccess(user, 0);
                    msg = "登录成功";
                    break;
                case 4:
                    msg = "登录失败";
                    break;
                case 5:
                    // The restart is followed by a login call that skips doLogin, because of
                    // isShowLogin.
                    platformHelper.restartGame();
                    isShowLogin = false;
                    msg = "账号切换-注销成功";
                    break;
                case 6:
                    msg = "账号切换失败";
                    break;
                case 7:
                    msg = "支付成功";
                    break;
                case 8:
                    msg = "支付失败";
                    break;
                case 9:
                    // Both exit codes finish the activity, and the SDK itself is released later in
                    // onDestroy.
                    activity.finish();
                    msg = "第三方平台退出";
                    break;
                case 10:
                    activity.finish();
                    msg = "游戏退出";
                    break;
                case 13:
                    msg = "实名制查询成功";
                    break;
                case 14:
                    msg = "实名制查询失败";
                    break;
                default:
                    break;
            }

            // Logs the result map even for codes with no case, where msg stays null.
            Log.d("SdkInvoker", "msg:" + msg + "\t result:" + (result != null ? result.toString() : null));
        });
    }

    @Override
    public void onStop() {
        // Each lifecycle override runs the base class first and then forwards the same event to
        // SPluginWrapper.
        super.onStop();
        SPluginWrapper.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        SPluginWrapper.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        SPluginWrapper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SPluginWrapper.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        SPluginWrapper.onRestart();
    }
}
