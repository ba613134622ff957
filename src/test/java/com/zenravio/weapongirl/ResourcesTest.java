package com.zenravio.weapongirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void splashLayoutInflatesThroughTheHandWrittenIds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.splash_layout_land, null);
        ImageView logo = root.findViewById(R.id.iv_splash);
        assertNotNull(logo.getDrawable());
        assertEquals("WeaponGirl", activity.getString(
                activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName())));
    }
}
