package com.drataro.upnpcontroller.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.data.Theme;
import app.settings.ConfigManager;
import resources.StyleIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored colour theme is the style an activity is created in. AppPreferencesTest chooses the
 * theme in the settings and sees MainActivity created again, but not in which style.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void createdActivityHasTheStoredTheme() {
        ConfigManager.getInstance().getAppSettings().setColorTheme(Theme.DARK.getCode());

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        assertEquals(Integer.valueOf(StyleIds.MagicDarkTheme), shadowOf(activity).callGetThemeResId());
    }
}
