package streamplayer.controller;

import app.media.PlaybackListener;
import app.media.UpnpEventListener;
import app.player.PlaybackController;

/**
 * Receives the events of the native device layer and hands each to its listener: device events
 * (those of PlaybackController.PlaybackListener) to the UpnpEventListener set with setListener,
 * the answers to player-property requests (those of PlaybackListener) to the listener set with
 * setInternalListener. An event whose listener is not set is dropped. Events are handed on in the
 * thread they arrive on.
 */
public class UPnP_Manager {
    private static UPnP_Manager instance;
    private volatile UpnpEventListener listener;
    private volatile PlaybackListener internalListener;

    /**
     * One event for a listener of type L.
     */
    public interface Event<L> {
        void deliver(L listener);
    }

    public static synchronized UPnP_Manager getInstance() {
        if (instance == null) {
            instance = new UPnP_Manager();
        }
        return instance;
    }

    public void setListener(UpnpEventListener listener) {
        this.listener = listener;
    }

    public void setInternalListener(PlaybackListener internalListener) {
        this.internalListener = internalListener;
    }

    public void onDeviceEvent(Event<PlaybackController.PlaybackListener> event) {
        UpnpEventListener current = this.listener;
        if (current != null) {
            event.deliver(current);
        }
    }

    public void onPlayerEvent(Event<PlaybackListener> event) {
        PlaybackListener current = this.internalListener;
        if (current != null) {
            event.deliver(current);
        }
    }
}
