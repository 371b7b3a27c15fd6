package app.history;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settingWrittenIsReadBackByANewSettingsObject() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings written = new AppSettings();
        written.init(context);
        written.setTabletUI(false);

        AppSettings read = new AppSettings();
        read.init(context);
        assertFalse(read.getTabletUI());
    }
}
