package com.garratix.rn;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garratix.rn.login.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import tool.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void consentWithoutTokenOpensLogin() {
        PreferenceUtils.getInstance().setIntValue("login", 1);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
