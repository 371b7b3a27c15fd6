package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;

import app.resources.AttributeIds;
import app.resources.StringResources;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleContextWrapperTest {

    @Test
    public void wrappedContextReadsResourcesByTheCodesNumericIds() {
        Context context = LocaleContextWrapper.wrapWithLocale(RuntimeEnvironment.getApplication(), Locale.US);

        assertEquals("UPnP Controller", context.getString(StringResources.app_name));
        assertEquals("Navigate home", context.getString(StringResources.abc_action_bar_home_description));
        assertEquals(Locale.US, context.getResources().getConfiguration().getLocales().get(0));

        // attributes too: the build moves them to the type id that AttributeIds holds
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        TypedValue value = new TypedValue();
        assertTrue(context.getTheme().resolveAttribute(AttributeIds.colorAccent, value, true));
    }
}
