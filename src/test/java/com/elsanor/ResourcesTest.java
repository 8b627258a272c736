package com.elsanor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void appResourcesReachTheApplicationContext() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Elsanor", context.getString(R.string.app_name));
        assertEquals("com.elsanor", context.getPackageName());
    }
}
