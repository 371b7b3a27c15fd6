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
    public void wrappedContextReadsTheLocalesResourcesByTheCodesNumericIds() {
        Context context = LocaleContextWrapper.wrapWithLocale(RuntimeEnvironment.getApplication(), Locale.GERMAN);

        assertEquals("UPnP Controller", context.getString(StringResources.app_name));
        assertEquals("Deutsch", context.getString(StringResources.cur_lang));
        assertEquals(Locale.GERMAN, context.getResources().getConfiguration().getLocales().get(0));

        // attributes too: the build moves them to the type id that AttributeIds holds
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        TypedValue value = new TypedValue();
        assertTrue(context.getTheme().resolveAttribute(AttributeIds.colorAccent, value, true));
    }
}
