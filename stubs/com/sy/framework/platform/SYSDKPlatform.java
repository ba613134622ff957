/*
 * Stand-in for the channel's sign-in and billing platform (com.sy.framework), which is not rebuilt
 * here. Every request answers at once through the listener with the SDK's result codes: 3 signed
 * in, 5 account switched, 8 not paid (every payment: this stand-in never answers paid), 10 game
 * exit. Role reports, level-ups and pay requests are recorded for tests to read.
 */
package com.sy.framework.platform;

import com.sy.framework.SYSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SYSDKPlatform {
    public interface OnResultListener {
        void onResult(int code, Map<String, String> result);
    }

    private static final SYSDKPlatform instance = new SYSDKPlatform();

    public final List<Map<String, String>> roleReports = new ArrayList<Map<String, String>>();
    public final List<Integer> levelUpgrades = new ArrayList<Integer>();
    public final List<Map<String, String>> payRequests = new ArrayList<Map<String, String>>();
    public final List<Integer> answers = new ArrayList<Integer>();

    private OnResultListener listener;
    private int signIns;

    public static SYSDKPlatform getInstance() {
        return instance;
    }

    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    public void answer(int code, Map<String, String> result) {
        answers.add(code);
        if (listener != null)
            listener.onResult(code, result);
    }

    public void setRoleInfo(Map<String, String> params) {
        roleReports.add(new HashMap<String, String>(params));
    }

    public void onRoleLevelUpgrade(int level) {
        levelUpgrades.add(level);
    }

    /**
     * Signs in a new user: its id is the game's short name and the number of this sign-in, its
     * token a random one.
     */
    public void doLogin() {
        Map<String, String> result = new HashMap<String, String>();
        Map<String, String> params = SYSDK.getInstance().getParams();
        result.put("userId", (params != null ? params.get("shortName") : "user") + "_" + (++signIns));
        result.put("token", UUID.randomUUID().toString());
        result.put("platformId", "0");
        answer(3, result);
    }

    /**
     * Signs the user out (5), then the account switched to signs in (3).
     */
    public void doAccountSwitch() {
        answer(5, null);
        doLogin();
    }

    public void doExit() {
        answer(10, null);
    }

    public void doPay(Map<String, String> params) {
        payRequests.add(new HashMap<String, String>(params));
        answer(8, null);
    }
}
