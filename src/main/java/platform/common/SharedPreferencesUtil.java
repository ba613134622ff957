package platform.common;

import android.app.Activity;
import android.content.Context;

public class SharedPreferencesUtil {
    /**
     * The value stored under key in the private preferences file spName, or null.
     */
    public static String find(Activity ctx, String spName, String key) {
        return ctx.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void save(Activity ctx, String spName, String key, String value) {
        ctx.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
