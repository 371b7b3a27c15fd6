package testing;

import app.settings.AppStateViewModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import standin.ShadowLuminController;
import start.StartApp;

/**
 * Between tests, as a new process would: puts the stand-in devices on a new simulated network
 * (Robolectric runs no resetter for a shadow named in robolectric.properties), closes the
 * activities a test started and drops the app state singleton, which Robolectric keeps from test
 * to test (a value posted there and never delivered would hold back every later post).
 * Registered in META-INF/services.
 */
public class FreshProcess implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowLuminController.reset();
        StartApp.close();
        AppStateViewModel.instance = null;
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
