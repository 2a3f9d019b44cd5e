package com.ralleZa.twstock;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartPhoneTest {
    @Test
    public void launcherOpensPhoneMenu() {
        openVC open = Robolectric.buildActivity(openVC.class).create().get();
        Intent next = Shadows.shadowOf(open).getNextStartedActivity();
        assertEquals(mainvc.class.getName(), next.getComponent().getClassName());
    }
}
