package com.drataro.upnpcontroller.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.data.Theme;
import app.history.AppSettings;
import app.resources.StringResources;
import app.settings.ConfigManager;
import resources.StyleIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void createdActivityHasTheStoredThemeAndLanguage() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setColorTheme(Theme.DARK.getCode());
        settings.setAppLang("de");

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        assertEquals(Integer.valueOf(StyleIds.MagicDarkTheme), shadowOf(activity).callGetThemeResId());
        assertEquals("Deutsch", activity.getString(StringResources.cur_lang));
    }
}
