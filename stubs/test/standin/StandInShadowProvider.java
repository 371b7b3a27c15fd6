package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Has Robolectric run the stand-in's resetter before each test, as it does for the shadows its
 * annotation processor lists (a shadow named in robolectric.properties gets no resetter run).
 * Registered in META-INF/services.
 */
public class StandInShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowLuminController.reset();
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
