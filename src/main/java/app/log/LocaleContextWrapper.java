/*
 * Returns a context whose resources use a chosen locale, and also makes that locale the
 * process-wide default.
 */
package app.log;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
    protected LocaleContextWrapper() {
        super(null);
    }

    /**
     * From API 24 the locale goes into a LocaleList and a new configuration context is created.
     * Before that, the existing Resources are updated in place and the same context is wrapped.
     * Both paths call setDefault, so later Locale.getDefault() calls anywhere in the process see
     * the new locale.
     */
    public static ContextWrapper wrapWithLocale(Context context, Locale locale) {
        Context localizedContext;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            localizedContext = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            Locale.setDefault(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            localizedContext = context;
        }
        return new ContextWrapper(localizedContext);
    }
}
