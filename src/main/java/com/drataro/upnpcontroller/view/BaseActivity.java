/*
 * Base activity that applies the app's chosen language and colour theme to every screen built on
 * it. attachBaseContext wraps the context with the stored locale, or with one resolved from
 * resources, before the activity is created. onCreate and onResume compare the screen density with
 * the last recorded one and request a refresh when it has changed. onCreate then sets the theme
 * before super.onCreate. Touches outside a focused EditText drop focus and hide the keyboard, and
 * from API 33 receivers registered through this activity are not exported.
 */
package com.drataro.upnpcontroller.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.data.Theme;
import app.history.AppSettings;
import app.log.LocaleContextWrapper;
import app.log.LocaleUtils;
import app.log.Logger;
import app.resources.ArrayIds;
import app.resources.StringResources;
import resources.StyleIds;
import app.settings.ConfigManager;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    public static final String TAG = "BaseActivity";

    @Override
    public void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every resource the activity later loads comes from the
        // locale-wrapped context.
        Context context = applyAppLocale(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An exception thrown while dispatching is logged, and the touch is then reported as not
        // handled by returning false.
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    Rect outRect = new Rect();
                    v.getGlobalVisibleRect(outRect);
                    // Touch outside the focused field: drop focus and hide the keyboard
                    if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        v.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return false;
    }

    /**
     * Compares the current densityDpi with the value stored in the shared settings. While
     * lastDensity is null the value is only recorded. For example, a stored 420 and a current 480
     * store 480, post true to needRefreshToApplySetting and return. Failures are only printed.
     */
    public final void checkDensityChange() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        try {
            int dpi = getDensityDpi();
            if(appSettings.lastDensity != null && appSettings.lastDensity != dpi){
                appSettings.lastDensity = dpi;
                appSettings.needRefreshToApplySetting.postValue(true);
                Logger.debug(TAG,"reload by change density");
                return;
            }
            appSettings.lastDensity = dpi;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the cur_lang string in the display-name array and returns the locale tag at the same
     * index. The loop stops at the shorter of the two arrays; if cur_lang equals
     * languageDisplays[2], supportedLocales[2] is returned. With no match, the English tag is the
     * fallback.
     */
    public final String resolveLanguageCode(Context context) {
        String languageCode = context.getResources().getString(StringResources.cur_lang);
        String[] languageDisplays = context.getResources().getStringArray(ArrayIds.languages);
        String[] supportedLocales = LocaleUtils.getSupportedLocaleTags();
        if (languageDisplays == null || languageCode == null) {
            return LocaleUtils.getEnglishLocaleTag();
        }
        for (int i = 0; i < languageDisplays.length && i < supportedLocales.length; i++) {
            if (languageCode.equals(languageDisplays[i])) {
                return supportedLocales[i];
            }
        }
        return LocaleUtils.getEnglishLocaleTag();
    }

    public final int getDensityDpi() {
        return getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Uses the stored app language. If none is stored, the language is resolved from resources and
     * saved back to the settings. zh_TW and zh_CN map to the predefined locales, because new
     * Locale with one argument would take the whole string as the language. The wrapped context's
     * configuration is applied as an override; if that throws, the error is logged and the wrapped
     * context is still returned.
     */
    public final Context applyAppLocale(Context context) {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        String languageCode = appSettings.getAppLang();
        if (TextUtils.isEmpty(languageCode)) {
            languageCode = resolveLanguageCode(context);
            appSettings.setAppLang(languageCode, true);
        }
        Locale locale;
        if(languageCode.equals("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if(languageCode.equals("zh_CN")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            locale = new Locale(languageCode);
        }
        Context updatedContext = LocaleContextWrapper.wrapWithLocale(context,locale);
        try {
            Configuration configuration = updatedContext.getResources().getConfiguration();
            applyOverrideConfiguration(configuration);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return updatedContext;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        Logger.debug(TAG, "onConfigurationChanged");
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug(TAG, "onConfigurationChanged landscape");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.debug(TAG, "onConfigurationChanged portrait");
        }
    }

    /**
     * The theme is chosen in this order: the subclass override from getThemeResId, then the theme
     * stored in the settings, then a fixed style for the colour code, with the light style for any
     * other code. setTheme must run before super.onCreate, so views inflated afterwards use it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        checkDensityChange();
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        int colorTheme = appSettings.getColorTheme();
        Integer t = getThemeResId(Theme.fromCode(colorTheme));
        if(t == null) {
            t = appSettings.getTheme(Theme.fromCode(colorTheme));
        }
        if(t == null) {
            if(colorTheme == Theme.DARK.getCode()) {
                t = StyleIds.MagicDarkTheme;
            } else if(colorTheme == Theme.WHITE.getCode()) {
                t = StyleIds.MagicWhiteTheme;
            } else if(colorTheme == Theme.BLACK.getCode()) {
                t = StyleIds.MagicBlackTheme;
            } else if(colorTheme == Theme.AMBER.getCode()) {
                t = StyleIds.MagicAmberTheme;
            } else {
                t = StyleIds.MagicLightTheme;
            }
        }
        setTheme(t);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Checked again on resume, so a density change made while the activity was in the
        // background is detected.
        checkDensityChange();
        super.onResume();
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the three-argument form is used with RECEIVER_NOT_EXPORTED, so every receiver
        // registered through this activity is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }else{
            return super.registerReceiver(receiver, filter);
        }
    }

    // Subclasses may return a theme resource to use instead of the configured one
    public Integer getThemeResId(Theme theme) {
        return null;
    }
}
