package app.media;

import app.player.PlaybackController;

/**
 * Everything UPnP_Manager hands to UpnpService: the device events of
 * PlaybackController.PlaybackListener (device lists, device and source changes, messages,
 * firmware and configuration answers), which UpnpService relays under the same names, and the
 * player-property answers of PlaybackListener, which go to UpnpService's single-slot callbacks.
 */
public interface UpnpEventListener extends PlaybackController.PlaybackListener, PlaybackListener {
}
