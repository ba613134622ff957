/*
 * Gathers device and app details for the SDK from an Activity, the Build constants and a shell
 * listing. A random install id, generated once and kept in shared preferences, is also what getMac
 * and getAndroidId return. The browser user agent is read once from a WebView and cached in a
 * static field. The root check probes two fixed su paths through isExecutable, and getInstallId
 * logs each id it returns through LogUtil.
 */
package com.zenravio.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenravio.sdk.caui.DataTracking;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import platform.common.SharedPreferencesUtil;

public class DeviceInfo {
    public static final String TAG = "SdkInvoker";
    private static String imei;
    private static String androidId;
    private static String mac;
    public static String BrowserUA = null;

    public static String getMac(Activity activity) {
        return getInstallId(activity);
    }

    public static String getAndroidId(Activity activity) {
        return getInstallId(activity);
    }

    public static String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    /**
     * Returns an empty string when the package manager cannot find the app's own package.
     */
    public static String getPackageVersionName(Activity activity) {
        String packageVersionName = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            packageVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageVersionName;
    }

    public static String getPhoneType(Activity activity) {
        // Joins four fields with "||", so a device on SDK 33 running release 13 gives
        // "brand||model||33||13".
        return Build.BRAND + "||" + Build.MODEL + "||" + Build.VERSION.SDK_INT + "||" + Build.VERSION.RELEASE;
    }

    public static String getPhoneResolution(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width comes first, so a 1080 by 2340 default display reads "1080*2340".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getPhoneNet(Activity activity) {
        return null;
    }

    public static String getDecieName() {
        return Build.BRAND;
    }

    // 判断设备是否root
    public static boolean isRoot() {
        // True when either /system/bin/su or /system/xbin/su both exists and passes isExecutable;
        // the xbin path is only probed when the bin path fails.
        boolean isRoot = false;
        if ((!new File("/system/bin/su").exists()) || (!isExecutable("/system/bin/su"))) {
            if ((!new File("/system/xbin/su").exists()) || (!isExecutable("/system/xbin/su"))) {
                isRoot = false;
            }else{
                isRoot = true;
            }
        }else{
            isRoot = true;
        }
        return isRoot;
    }

    public static String getBrowserUserAgent(Activity activity){
        // Only the first call builds a WebView; later calls, from any Activity, return the cached
        // string.
        if(BrowserUA==null){
            // new WebView,必须在主线程
            WebView webview = new WebView(activity);
            webview.layout(0, 0, 0, 0);
            WebSettings settings = webview.getSettings();
            BrowserUA = settings.getUserAgentString();
        }
        return BrowserUA;
    }

    /**
     * <p>
     * Method: isExecutable
     * </p> <p>
     * Description: 判断su是否可执行
     * </p>
     */
    private static boolean isExecutable(String path) {
        Process p = null;
        try {
            // Runs "ls -l" on the path and reads only the first output line. Index 3 of a mode
            // string such as "-rwsr-xr-x" is the owner execute slot, where 's' or 'x' counts as
            // executable. An IOException or a short or missing line yields false, and the finally
            // block destroys any started process.
            p = Runtime.getRuntime().exec("ls -l " + path);
            // 获取返回内容
            String str = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag== 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    public static String getInstallId(Activity activity) {
        String key = "InstallId";
        String sp = "InstallId";
        // The preferences file and the key are both "InstallId". This unlocked read skips the lock
        // once an id exists.
        String install_id = SharedPreferencesUtil.find(activity, sp, key);
        if (install_id == null) {
            synchronized (DataTracking.class) {
                // Read again under the lock, so a caller that waited keeps the id saved before it.
                install_id = SharedPreferencesUtil.find(activity, sp, key);
                if (install_id == null) {
                    // The new random UUID is saved while the lock is held, so later calls return
                    // this same value until the preferences are cleared.
                    install_id = UUID.randomUUID().toString();
                    SharedPreferencesUtil.save(activity, sp, key, install_id);
                }
            }
        }
        LogUtil.info(TAG, "install_id"+":"+install_id);
        return install_id;
    }

    public static String getImei(Activity activity) {
        // Returns the same fixed string on every device and ignores the Activity.
        return "0000-0000-0000-0000";
    }
}
