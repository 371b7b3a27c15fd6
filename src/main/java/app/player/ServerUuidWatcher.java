/*
 * Works like the renderer watcher, but for the server UUID: the UUID kept at construction is
 * compared with an argument or with the settings value, and the listener runs on a difference.
 */
package app.player;

import android.text.TextUtils;

import app.settings.ConfigManager;

/**
 * Watches for changes in the server UUID and notifies a registered listener.
 */
public class ServerUuidWatcher {

    public Runnable listener;
    public String serverUuid;
    

    public ServerUuidWatcher(String playUuid) {
        if(android.text.TextUtils.isEmpty(playUuid)){
            serverUuid = ConfigManager.getInstance().getAppSettings().getServerUUID();
        }else {
            serverUuid = playUuid;
        }

    }

    public boolean checkUuidChanged(String uuid) {
        // Only a non-empty argument is compared directly; with null, "" or the same UUID, the
        // settings value decides.
        if (!android.text.TextUtils.isEmpty(uuid) && !android.text.TextUtils.equals(this.serverUuid, uuid)) {
            if (this.listener != null) {
                this.listener.run();
            }
            return true;
        } else {
            String currentUuid = ConfigManager.getInstance().getAppSettings().getServerUUID();
            // TextUtils.equals counts two nulls as equal, so a null kept value and a null setting
            // report no change.
            boolean changed = !android.text.TextUtils.equals(this.serverUuid, currentUuid);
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
