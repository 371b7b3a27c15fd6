/*
 * Keeps the renderer UUID it was built with, and checkUuidChanged reports whether an argument or
 * the settings value now differs, running the optional listener when it does. This class never
 * updates the kept value, so each check compares against the start value.
 */
package app.player;

import android.text.TextUtils;

import app.settings.ConfigManager;

/**
 * Watches for changes in the renderer UUID and notifies a registered listener.
 */
public class RendererUuidWatcher {

    public Runnable listener;
    public String rendererUuid;
    

    public RendererUuidWatcher() {
        this(null);
    }

    public RendererUuidWatcher(String playUuid) {
        // Null or empty input falls back to the UUID held in the app settings.
        if(android.text.TextUtils.isEmpty(playUuid)){
            rendererUuid = ConfigManager.getInstance().getAppSettings().getRendererUUID();
        }else {
            rendererUuid = playUuid;
        }

    }

    public boolean checkUuidChanged(String uuid) {
        // E.g. kept "A" with argument "B" runs the listener and returns true. An empty or equal
        // argument falls through to the settings comparison.
        if (!android.text.TextUtils.isEmpty(uuid) && !android.text.TextUtils.equals(this.rendererUuid, uuid)) {
            if (this.listener != null) {
                this.listener.run();
            }
            return true;
        } else {
            String currentUuid = ConfigManager.getInstance().getAppSettings().getRendererUUID();
            boolean changed = !android.text.TextUtils.equals(this.rendererUuid, currentUuid);
            if (changed) {
                if (this.listener != null) {
                    this.listener.run();
                }
            }
            return changed;
        }
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }
}
