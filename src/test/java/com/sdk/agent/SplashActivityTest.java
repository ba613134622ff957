/*
 * Drives SplashActivity through its logo animation and permission flow. A shared helper builds the
 * activity, checks that the logo image is set and advances the looper 500 ms to finish the
 * animation. The tests cover a grant, permissions already held, and two denials, where the
 * dialog's positive button asks again and its negative button closes the activity.
 */
package com.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import com.zenravio.weapongirl.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * A single denied result, which is all the denial path needs.
     */
    private static final int[] DENIED = { PackageManager.PERMISSION_DENIED };

    private SplashActivity splashEnds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView logo = splash.findViewById(R.id.iv_splash);
        assertNotNull(logo.getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return splash;
    }

    @Test
    public void theAnimationEndAsksForPermissionsAndAGrantStartsTheGame() {
        SplashActivity splash = splashEnds();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Three permissions are asked for, the same three granted up front below.
        assertEquals(3, request.requestedPermissions.length);
        // The permission request shows up as a started activity with this action, so it is taken
        // off the queue before the game intent is read.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        // The shadow application is granted the permissions too, so that any check the activity
        // makes agrees with the results passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals(GameApplication.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After starting the game, the splash finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withEveryPermissionHeldTheGameStartsAtOnce() {
        // With all three held before the splash starts, no request is made and the game starts at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = splashEnds();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(GameApplication.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDenialOffersToAskAgainOrToClose() {
        SplashActivity splash = splashEnds();
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, DENIED);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button asks for the permissions again, and the idle runs any posted work;
        // the result is a new request object.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        assertNotSame(first, again);

        splash.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, DENIED);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the second denial the negative button is pressed, and idling lets the close take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
