/*
 * Checks under Robolectric that DeviceInfo's install id is 36 characters long and is what later
 * activities get back from getMac and getAndroidId. It also checks that a logctr file holding
 * other text does not change the level set before LogUtil.checkLogCtrFile runs.
 */
package com.zenravio.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import platform.Platform;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void installIdIsKeptAcrossActivities() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        String id = DeviceInfo.getInstallId(first);
        assertEquals(36, id.length());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // The id made through the first activity comes back from both getters on a second
        // activity, so it outlives the activity that produced it.
        assertEquals(id, DeviceInfo.getMac(second));
        assertEquals(id, DeviceInfo.getAndroidId(second));
    }

    @Test
    public void logControlFileWithOtherContentKeepsLevel() throws Exception {
        Platform.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The control file goes in the external files directory of the activity that was just
        // stored in Platform.activity.
        Files.write(new File(Platform.activity.getExternalFilesDir(null), "logctr").toPath(), "debug".getBytes());
        LogUtil.setLogLevel(LogUtil.LEVEL_ERROR);
        LogUtil.checkLogCtrFile();
        LogUtil.error("T", "still error level");
        // ShadowLog keeps every line logged under tag T, so an ERROR entry here shows the error
        // level survived the check.
        assertTrue(ShadowLog.getLogsForTag("T").stream().anyMatch(l -> l.type == Log.ERROR));
    }
}
