/*
 * Replaces the natives with one simulated network held in static fields, with exactly one
 * renderer, one music server and one SongCast sender. Every device-list native therefore returns
 * at most one device. The network's state outlives processEnded, and only reset() builds fresh
 * devices.
 */
package standin;

import com.plutinosoft.platinum.DeviceData;
import com.plutinosoft.platinum.MediaObject;
import com.velvenia.LuminController;

import app.media.MediaConverter;
import app.player.PlaybackController;
import app.remote.DeviceInfo;
import app.remote.PlaybackState;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import streamplayer.controller.UPnP_Manager;

/**
 * Stands in for the native library platinum-jni behind LuminController: a Robolectric shadow of
 * its natives, registered in robolectric.properties. The class's library load is skipped, and
 * each native works on one simulated network holding a SimulatedRenderer and a
 * SimulatedMediaServer. Natives not implemented here return Robolectric's defaults (0, false,
 * null) and do nothing.
 */
@Implements(LuminController.class)
public class ShadowLuminController {
    public static SimulatedRenderer renderer = new SimulatedRenderer();
    static SimulatedMediaServer server = new SimulatedMediaServer();
    static long nextHandle = 1;
    static boolean rendererSelected, serverSelected;
    /** Set once the app has searched the network; until then no device has answered. */
    static boolean discovered;
    /** The renderer (or the server) is switched off: it is not on the network. */
    static volatile boolean rendererOff, serverOff;

    @Resetter
    public static void reset() {
        processEnded();
        // the events not yet sent (a restart's power-on among them) are the old network's
        SimulatedRenderer.EVENTS.getQueue().clear();
        if (server.listener != null) {
            server.listener.stop(0);
        }
        renderer = new SimulatedRenderer();
        server = new SimulatedMediaServer();
        rendererOff = false;
        serverOff = false;
    }

    /**
     * The app's process ended: the devices it found and chose go with it, and so does its hold on
     * the device events, once the one being handed to it is handled (the answers that one asked for
     * reach no process, until the next one listens); the network stays.
     */
    public static void processEnded() {
        UPnP_Manager.getInstance().setListener(null);
        UPnP_Manager.getInstance().setInternalListener(null);
        SimulatedRenderer.awaitEventHandled();
        rendererSelected = false;
        serverSelected = false;
        discovered = false;
        LuminController.instance = null;
    }

    /** The renderer on the network becomes this model (one of SimulatedRenderer.MODELS) on this firmware. */
    public static void useRenderer(String model, String firmware) {
        renderer = new SimulatedRenderer(model, firmware);
    }

    /** Switches the renderer off or on: it leaves or joins the network, which tells the app. */
    public static void powerRenderer(boolean on) {
        power(false, on);
    }

    /** Switches the music server off or on, as powerRenderer does the renderer. */
    public static void powerServer(boolean on) {
        power(true, on);
    }

    public static void power(boolean ofServer, boolean on) {
        if (ofServer) {
            serverOff = !on;
        } else {
            rendererOff = !on;
        }
        if (discovered) {
            DeviceInfo info = MediaConverter.toDeviceInfo(ofServer ? server.device : renderer.device);
            SimulatedRenderer.device(l -> {
                l.onDeviceUpdate(info, on);
                if (ofServer) {
                    l.onServerListChanged();
                } else {
                    l.onRendererListChanged();
                }
            });
        }
    }

    /** The renderer (or the server) restarts, after an upgrade or a reset: off the network for a moment. */
    static void restart(boolean ofServer) {
        power(ofServer, false);
        SimulatedRenderer.EVENTS.schedule(() -> power(ofServer, true), 300, TimeUnit.MILLISECONDS);
    }

    /** The music server on the network becomes a MinimServer, whose rescans a listener here takes. */
    public static void useMinimServer() throws IOException {
        server.listener.stop(0);
        server = SimulatedMediaServer.minimServer();
    }

    /** A newer firmware put on offer for the renderer and for the music server. */
    public static void offer(String rendererVersion, String serverVersion) {
        renderer.update.offered = rendererVersion;
        server.update.offered = serverVersion;
    }

    /** What the devices hold, for the tests to read back: a renderer setting, a server setting. */
    public static String rendererSetting(String name) {
        return renderer.settings.get(name);
    }

    public static String serverSetting(String name) {
        return server.settings.get(name);
    }

    /** The renderer's (or the server's) installed firmware and how many rescans the server took. */
    public static String firmware(boolean ofServer) {
        return ofServer ? server.update.installed : renderer.update.installed;
    }

    public static int rescans() {
        return server.rescans;
    }

    /** Skips System.loadLibrary("platinum-jni"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    private static SimulatedRenderer r() {
        return rendererSelected ? renderer : null;
    }

    private static boolean isServer(DeviceData ref) {
        return serverSelected && ref != null && server.device.getUUID().equals(ref.getUUID());
    }

    // ---- lifecycle and discovery

    @Implementation
    protected static long _init() {
        return nextHandle++;
    }

    @Implementation
    protected static void _clearInstance() {
        rendererSelected = false;
        serverSelected = false;
    }

    /** Announces the devices on the simulated network; returns how many answered. */
    @Implementation
    protected static long _doDiscovery(long handle) {
        // No search goes over a network here. The devices are marked as found and their
        // announcements are queued at once, and the count covers only the devices that are
        // switched on.
        discovered = true;
        DeviceInfo rendererInfo = MediaConverter.toDeviceInfo(renderer.device);
        DeviceInfo serverInfo = MediaConverter.toDeviceInfo(server.device);
        boolean rendererOn = !rendererOff, serverOn = !serverOff;
        SimulatedRenderer.device(l -> {
            if (rendererOn) {
                l.onDeviceUpdate(rendererInfo, true);
                l.onRendererListChanged();
            }
            if (serverOn) {
                l.onDeviceUpdate(serverInfo, true);
                l.onServerListChanged();
            }
        });
        return (rendererOn ? 1 : 0) + (serverOn ? 1 : 0);
    }

    @Implementation
    protected static boolean _searchUPNPDevice(String ip, String type) {
        boolean found = ip != null && (renderer.device.getDeviceURL().contains(ip) || server.device.getDeviceURL().contains(ip));
        discovered |= found;
        return found;
    }

    // ---- renderer and server selection

    @Implementation
    protected static DeviceData[] _getRendererList() {
        return discovered && !rendererOff ? new DeviceData[]{renderer.device} : new DeviceData[0];
    }

    @Implementation
    protected static DeviceData[] _getServerList() {
        return discovered && !serverOff ? new DeviceData[]{server.device} : new DeviceData[0];
    }

    @Implementation
    protected static DeviceData _getCurrentRenderer() {
        return rendererSelected ? renderer.device : null;
    }

    @Implementation
    protected static DeviceData _getCurrentServer() {
        return serverSelected ? server.device : null;
    }

    @Implementation
    protected static boolean _rendererSelected() {
        return rendererSelected;
    }

    @Implementation
    protected static void _setCurrentRenderer(String uuid) {
        rendererSelected = discovered && !rendererOff && renderer.device.getUUID().equals(uuid);
        if (rendererSelected) {
            DeviceInfo info = MediaConverter.toDeviceInfo(renderer.device);
            SimulatedRenderer.device(l -> l.onDeviceSelected(info));
        }
    }

    @Implementation
    protected static void _setCurrentServer(String uuid) {
        serverSelected = discovered && !serverOff && server.device.getUUID().equals(uuid);
        if (serverSelected) {
            String id = uuid;
            SimulatedRenderer.device(l -> l.onServerChanged(id));
        }
    }

    /** The renderer's services answer a subscription once it is selected. */
    @Implementation
    protected static boolean _subscribeLinnService() {
        if (rendererSelected) {
            // A subscription's first event carries the current state: the source and the settings.
            renderer.selectSource(renderer.sourceIdx);
            renderer.reportSettings();
        }
        return rendererSelected;
    }

    /**
     * The body is empty because no subscription state is kept, so unsubscribing has no effect in
     * this stub.
     */
    @Implementation
    protected static void _unsubscribeLinnService() {
    }

    /** The server's service reports its settings as its subscription starts. */
    @Implementation
    protected static boolean _subscribeLuminServerService() {
        boolean subscribed = serverSelected && server.features.contains("Server");
        for (String name : subscribed ? server.settings.keySet().toArray(new String[0]) : new String[0]) {
            reportServer(name);
        }
        return subscribed;
    }

    /**
     * The body is empty for the same reason as the renderer's unsubscribe: nothing about the
     * server's subscription is recorded.
     */
    @Implementation
    protected static void _unsubscribeLuminServerService() {
    }

    @Implementation
    protected static void _unselectMediaRenderer() {
        rendererSelected = false;
    }

    @Implementation
    protected static void _unselectMediaServer() {
        serverSelected = false;
    }

    // ---- media server

    @Implementation
    protected static MediaObject[] _browseServer(DeviceData serverRef, String objectID, int index, int total) {
        return isServer(serverRef) ? server.browse(objectID, index, total) : null;
    }

    @Implementation
    protected static int _TotalMatch(DeviceData serverRef, String objectID) {
        return isServer(serverRef) ? server.totalMatch(objectID) : 0;
    }

    @Implementation
    protected static MediaObject[] _searchServer(DeviceData serverRef, String objectID, String q, int index, int total) {
        return isServer(serverRef) ? server.search(objectID, q, index, total) : null;
    }

    /**
     * The search string is ignored, so the count depends only on the type and does not narrow with
     * the query.
     */
    @Implementation
    protected static int _SearchTotalMatch(String search, String type) {
        return serverSelected ? server.searchCount(type) : 0;
    }

    @Implementation
    protected static String _getSearchCap() {
        return server.searchCapabilities();
    }

    // ---- queue and transport

    @Implementation
    protected static void _openMediaInBatch(String[] medias, int index, boolean isAudio, boolean notify) {
        if (r() != null) {
            renderer.insert(medias, index, notify);
        }
    }

    @Implementation
    protected static int _getPlaylistCount() {
        return renderer.queue.size();
    }

    @Implementation
    protected static int _getTrackMax() {
        return renderer.queue.size();
    }

    @Implementation
    protected static int[] _getCurrentPlaylist() {
        int[] ids = new int[renderer.queue.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = renderer.queue.get(i).id;
        }
        return ids;
    }

    @Implementation
    protected static int _getCurrentSongId() {
        return renderer.playingId();
    }

    @Implementation
    protected static int _getCurrentSongIndex() {
        return renderer.indexOf(renderer.currentId);
    }

    @Implementation
    protected static MediaObject _getPlaylistItem(int id) {
        if (renderer.station != null && renderer.station.id == id) {
            return renderer.station.object;
        }
        int i = renderer.indexOf(id);
        return i < 0 ? null : renderer.queue.get(i).object;
    }

    @Implementation
    protected static void _play() {
        renderer.play();
    }

    @Implementation
    protected static void _pause() {
        if (renderer.state == PlaybackState.LUMIN_PLAYING) {
            renderer.setState(PlaybackState.LUMIN_PAUSED);
        }
    }

    @Implementation
    protected static void _stop() {
        renderer.setPosition(0);
        renderer.setState(PlaybackState.LUMIN_STOPPED);
    }

    @Implementation
    protected static void _next() {
        renderer.step(1);
    }

    @Implementation
    protected static void _previous() {
        renderer.step(-1);
    }

    @Implementation
    protected static void _seekId(String id) {
        int value = Integer.parseInt(id.trim());
        if (renderer.indexOf(value) >= 0) {
            renderer.select(value);
            renderer.setState(PlaybackState.LUMIN_PLAYING);
        }
    }

    @Implementation
    protected static void _seekSecondAbsolute(int second) {
        renderer.setPosition(Math.max(0, second));
        renderer.reportPosition();
    }

    /** The queue natives take queue ids, as _getCurrentPlaylist lists them and _seekId plays them. */
    @Implementation
    protected static void _removeMedia(int id) {
        renderer.remove(id);
        renderer.queueChanged();
    }

    @Implementation
    protected static void _removeMediaInBatch(int[] ids) {
        for (int id : ids) {
            renderer.remove(id);
        }
        renderer.queueChanged();
    }

    @Implementation
    protected static void _removeAllMusics() {
        renderer.queue.clear();
        renderer.currentId = -1;
        renderer.setState(PlaybackState.LUMIN_STOPPED);
        renderer.queueChanged();
    }

    /** Moves the track with queue id id after the track afterId (0: to the start). */
    @Implementation
    protected static void _moveMedia(int id, int afterId) {
        renderer.move(id, afterId);
        renderer.queueChanged();
    }

    @Implementation
    protected static void _setShuffle(boolean state) {
        renderer.shuffle = state;
        SimulatedRenderer.player(l -> l.onShuffleChanged(state));
    }

    @Implementation
    protected static void _setRepeat(boolean state) {
        renderer.repeat = state;
        SimulatedRenderer.player(l -> l.onRepeatChanged(state));
    }

    @Implementation
    protected static void _getPosInfo() {
        renderer.reportPosition();
    }

    @Implementation
    protected static void _getMediaInfo() {
        renderer.reportMedia();
    }

    @Implementation
    protected static void _getIDArrayAction() {
        int index = renderer.indexOf(renderer.currentId);
        SimulatedRenderer.player(l -> l.onQueueIndexChanged(index));
        SimulatedRenderer.device(PlaybackController.PlaybackListener::onPlaylistUpdated);
    }

    @Implementation
    protected static void _getTimeAction() {
        long position = renderer.position();
        SimulatedRenderer.Track t = renderer.current();
        long duration = t == null || t.object == null ? 0 : t.object.getDuration();
        SimulatedRenderer.device(l -> l.onPositionUpdated(position, duration));
    }

    // ---- volume

    @Implementation
    protected static void _setVolume(int value) {
        renderer.setVolume(value);
    }

    @Implementation
    protected static void _getVolume() {
        renderer.setVolume(renderer.volume);
    }

    @Implementation
    protected static void _setMaxVolume(int value) {
        renderer.maxVolume = value;
        renderer.setVolume(renderer.volume);
    }

    @Implementation
    protected static void _getMaxVolume() {
        int max = renderer.maxVolume;
        SimulatedRenderer.player(l -> l.onVolumeStepChanged(max));
    }

    @Implementation
    protected static void _setMute(boolean mute) {
        renderer.setMute(mute);
    }

    @Implementation
    protected static void _getMute() {
        renderer.setMute(renderer.mute);
    }

    @Implementation
    protected static boolean _isVolumeControlSupport() {
        return renderer.offers("VolumeControl");
    }

    // ---- room, standby, about

    @Implementation
    protected static String _getCurrentProductRoom() {
        return renderer.room;
    }

    @Implementation
    protected static String _getProductRoom(String uuid) {
        return renderer.device.getUUID().equals(uuid) ? renderer.room : null;
    }

    @Implementation
    protected static void _setProductRoom(String type) {
        renderer.room = type;
        SimulatedRenderer.device(l -> l.onRoomNameChanged(type));
    }

    @Implementation
    protected static void _setStandby(boolean able) {
        renderer.standby = able;
        SimulatedRenderer.device(l -> l.onStandbyChanged(able));
    }

    /** Answers the renderer's about text (0: a "label\tvalue" line each), room (1), model (2) or firmware (3). */
    @Implementation
    protected static void _getAboutString(int type) {
        String[] about = {aboutText(renderer.model, renderer.firmware), renderer.room, renderer.model, renderer.firmware};
        String value = type >= 0 && type < about.length ? about[type] : "";
        SimulatedRenderer.player(l -> l.onDeviceNameChanged(value));
    }

    /** Answers the server's about text (0: a "label\tvalue" line each), friendly name (1), model (2) or firmware (3). */
    @Implementation
    protected static void _luminServer_GetAboutString(int type) {
        String name = server.settings.getOrDefault("ServerName", server.device.getFriendlyName());
        String[] about = {aboutText(server.model, server.firmware), name, server.model, server.firmware};
        String value = type >= 0 && type < about.length ? about[type] : "";
        SimulatedRenderer.player(l -> l.notifyStringCallbacks(value));
    }

    private static String aboutText(String model, String firmware) {
        return "Model\t" + model + "\nFirmware\t" + firmware + "\nRelease date\t" + SimulatedFirmware.released(firmware);
    }

    /** The firmware generation the renderer's settings follow: its major version. */
    @Implementation
    protected static int _getMagicAudioVersion() {
        return Integer.parseInt(renderer.firmware.split("\\.")[0]);
    }

    // ---- firmware: the renderer's answers come as configuration messages, the server's as details

    @Implementation protected static void _magicAudio_FirmwareProtocol(int type) { renderer.update.protocol(); }
    @Implementation protected static void _magicAudio_FirmwareGetCurrent(int type) { renderer.update.current(); }
    @Implementation protected static void _magicAudio_FirmwareCheckNew(int type) { renderer.update.checkNew(); }
    @Implementation protected static void _magicAudio_FirmwareDownload(int type) { renderer.update.download(); }
    @Implementation protected static void _magicAudio_FirmwareProgress(int type) { renderer.update.progress(); }

    /** An upgrade that installs a version restarts the renderer (and the server, below). */
    @Implementation
    protected static void _magicAudio_FirmwareUpgrade(int type) {
        if (renderer.update.upgrade()) {
            renderer.firmware = renderer.update.installed;
            restart(false);
        }
    }

    @Implementation
    protected static void _magicAudio_FirmwareFactoryReset(int type) {
        renderer.factorySettings();
        renderer.room = "Living Room";
        renderer.factoryResets++;
        restart(false);
    }

    @Implementation protected static void _luminServer_FirmwareProtocol(int type) { server.update.protocol(); }
    @Implementation protected static void _luminServer_FirmwareGetCurrent(int type) { server.update.current(); }
    @Implementation protected static void _luminServer_FirmwareCheckNew(int type) { server.update.checkNew(); }
    @Implementation protected static void _luminServer_FirmwareDownload(int type) { server.update.download(); }
    @Implementation protected static void _luminServer_FirmwareProgress(int type) { server.update.progress(); }
    @Implementation
    protected static void _luminServer_FirmwareUpgrade(int type) {
        if (server.update.upgrade()) {
            server.firmware = server.update.installed;
            restart(true);
        }
    }
    /**
     * Only the server's settings are cleared here. Its firmware, features and rescan count stay,
     * and no restart follows, unlike the renderer's factory reset above.
     */
    @Implementation protected static void _luminServer_FirmwareFactoryReset(int type) { server.settings.clear(); }

    // ---- the music server's own settings, answered through the device's name/value event (the
    // front panel and LED under names of their own, apart from the renderer's)

    @Implementation protected static void _luminServer_SetServerNameAction(String type) { server.settings.put("ServerName", type); }
    @Implementation protected static void _luminServer_SetFPBrightnessAction(int value) { server.settings.put("ServerFPBrightness", String.valueOf(value)); }
    @Implementation protected static void _luminServer_SetNetworkLEDAction(boolean enabled) { server.settings.put("ServerNetworkLED", String.valueOf(enabled)); }
    @Implementation protected static void _luminServer_SetSMBEnableAction(boolean enabled) { server.settings.put("SMBEnable", String.valueOf(enabled)); }
    @Implementation protected static void _luminServer_GetServerNameAction() { reportServer("ServerName"); }
    @Implementation protected static void _luminServer_GetFPBrightnessAction() { reportServer("ServerFPBrightness"); }
    @Implementation protected static void _luminServer_GetNetworkLEDAction() { reportServer("ServerNetworkLED"); }
    @Implementation protected static void _luminServer_GetSMBEnableAction() { reportServer("SMBEnable"); }

    @Implementation
    protected static void _luminServer_RescanAction() {
        server.rescans++;
    }

    private static void reportServer(String name) {
        String value = server.settings.get(name);
        if (value != null) {
            SimulatedRenderer.device(l -> l.onDeviceMessage(name, value));
        }
    }

    // ---- SongCast: one sender on the network, which the renderer's receiver can listen to

    static final DeviceData SENDER = new DeviceData("uuid:standin-sender-1", "Kitchen", "Example X1", "Stand-in",
            "http://127.0.0.1:49154/icon.png", "http://127.0.0.1:49154/description.xml");

    @Implementation
    protected static DeviceData[] _getSongcastList() {
        return discovered ? new DeviceData[]{SENDER} : new DeviceData[0];
    }

    /** The sender's DIDL-Lite, its resource the sender's multicast address. */
    @Implementation
    protected static String _getSongcastMeta(String uuid) {
        if (!SENDER.getUUID().equals(uuid)) {
            return null;
        }
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"sender\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>Kitchen</dc:title><upnp:class>object.item.audioItem</upnp:class>"
                + "<res protocolInfo=\"ohz:*:*:u\">ohz://239.255.255.250:51972/standin-sender-1</res></item></DIDL-Lite>";
    }

    @Implementation
    protected static String _getSongcastSender() {
        SimulatedRenderer r = r();
        return r == null ? null : r.songcastSender;
    }

    @Implementation
    protected static void _receiver_SetSenderActions(String sender, String data) {
        if (r() != null) {
            renderer.songcastSender = sender;
            renderer.songcastMeta = data;
        }
    }

    /** The receiver plays the sender it is set to, on the renderer's SongCast source, the sender's metadata as its media. */
    @Implementation
    protected static void _receiver_PlayActions() {
        if (r() != null && renderer.songcastSender != null) {
            renderer.play(new SimulatedRenderer.Track(renderer.nextId++, renderer.songcastMeta), "Receiver");
        }
    }

    // ---- inputs

    @Implementation
    protected static int _getSourceCount() {
        return renderer.sources.size();
    }

    @Implementation
    protected static String[] _getSourceMap() {
        String[] map = new String[renderer.sources.size() * 3];
        for (int i = 0; i < renderer.sources.size(); i++) {
            System.arraycopy(renderer.sources.get(i), 0, map, i * 3, 3);
        }
        return map;
    }

    @Implementation
    protected static int _getSourceIdx() {
        return renderer.sourceIdx;
    }

    @Implementation
    protected static String[] _getSelectedSourceType() {
        return renderer.sources.get(renderer.sourceIdx).clone();
    }

    @Implementation
    protected static void _setSourcebyIdx(int index) {
        renderer.selectSource(index);
    }

    @Implementation
    protected static void _setSourcebyType(String type) {
        for (int i = 0; i < renderer.sources.size(); i++) {
            if (renderer.sources.get(i)[1].equalsIgnoreCase(type)) {
                renderer.selectSource(i);
                return;
            }
        }
    }

    @Implementation
    protected static void _setInputLabel(int index, String label) {
        if (index >= 0 && index < renderer.sources.size()) {
            renderer.sources.get(index)[0] = label;
            // the device reports its changed source list
            String current = renderer.sources.get(renderer.sourceIdx)[0];
            SimulatedRenderer.device(l -> l.onMediaSourceChanged(current));
        }
    }

    @Implementation
    protected static boolean _isInputLabelSupport() {
        return renderer.offers("InputLabel");
    }

    // ---- radio

    @Implementation
    protected static boolean _isRadioSupported() {
        return renderer.offers("Radio");
    }

    @Implementation
    protected static int[] _getCurrentRadioList() {
        return renderer.radioIds();
    }

    @Implementation
    protected static String[] _getChannelInRadio(int index) {
        String[] channel = renderer.channel(index);
        return channel == null ? null : channel.clone();
    }

    @Implementation
    protected static int _getCurrentRadioID() {
        return renderer.currentRadioId;
    }

    @Implementation
    protected static void _radiochangeChannel(int index) {
        renderer.changeChannel(index);
    }

    // ---- settings the app writes and reads

    @Implementation
    protected static void _setMQAMode(int value) {
        renderer.mqaMode = value;
    }

    @Implementation
    protected static void _getMQAMode() {
        int mode = renderer.mqaMode;
        SimulatedRenderer.player(l -> l.onMqaModeChanged(mode));
    }

    @Implementation protected static void _setDeemphasis(boolean state) { renderer.set("Deemphasis", state); }
    @Implementation protected static void _getDeemphasis() { renderer.report("Deemphasis"); }
    @Implementation protected static void _setDsd2Pcm(int value) { renderer.set("Dsd2Pcm", value); }
    @Implementation protected static void _getDsd2Pcm() { renderer.report("Dsd2Pcm"); }
    @Implementation protected static void _setDigitalAudioEnable(int value) { renderer.set("DigitalAudioEnable", value); }
    @Implementation protected static void _getDigitalAudioEnable() { renderer.report("DigitalAudioEnable"); }
    @Implementation protected static void _setFPBrightness(int value) { renderer.set("FPBrightness", value); }
    @Implementation protected static void _getFPBrightness() { renderer.report("FPBrightness"); }
    @Implementation protected static void _setFPMode(int value) { renderer.set("FPMode", value); }
    @Implementation protected static void _getFPMode() { renderer.report("FPMode"); }
    @Implementation protected static void _setNetworkLED(boolean canOn) { renderer.set("NetworkLED", canOn); }
    @Implementation protected static void _getNetworkLED() { renderer.report("NetworkLED"); }
    @Implementation protected static void _setInvertPhaseEnable(boolean state) { renderer.set("InvertPhase", state); }
    @Implementation protected static void _getInvertPhaseEnable() { renderer.report("InvertPhase"); }
    @Implementation protected static void _setLeedhVolumeEnable(boolean state) { renderer.set("LeedhVolume", state); }
    @Implementation protected static void _getLeedhVolumeEnable() { renderer.report("LeedhVolume"); }
    @Implementation protected static void _setMagicPlayEnable(boolean state) { renderer.set("MagicPlay", state); }
    @Implementation protected static void _getMagicPlayEnable() { renderer.report("MagicPlay"); }
    @Implementation protected static void _setDefaultRadioEnable(boolean state) { renderer.set("DefaultRadio", state); }
    @Implementation protected static void _getDefaultRadioEnable() { renderer.report("DefaultRadio"); }
    @Implementation protected static void _setRAATEnable(boolean on) { renderer.set("RAAT", on); }
    @Implementation protected static void _getRAATEnable() { renderer.report("RAAT"); }
    @Implementation protected static void _setSpotifyEnable(boolean chk) { renderer.set("Spotify", chk); }
    @Implementation protected static void _getSpotifyEnable() { renderer.report("Spotify"); }
    @Implementation protected static void _setSpotifyNormalization(boolean chk) { renderer.set("SpotifyNormalization", chk); }
    @Implementation protected static void _getSpotifyNormalization() { renderer.report("SpotifyNormalization"); }
    @Implementation protected static void _setTidalConnectEnable(boolean enable) { renderer.set("TidalConnect", enable); }
    @Implementation protected static void _getTidalConnectEnable() { renderer.report("TidalConnect"); }
    @Implementation protected static void _setSongcastMode(boolean state) { renderer.set("SongcastMode", state); }
    @Implementation protected static void _getSongcastMode() { renderer.report("SongcastMode"); }
    @Implementation protected static void _setPlaybackClockSource(String type) { renderer.set("PlaybackClockSource", type); }
    @Implementation protected static void _getPlaybackClockSource() { renderer.report("PlaybackClockSource"); }
    @Implementation protected static void _setOutputClockSource(String type) { renderer.set("OutputClockSource", type); }
    @Implementation protected static void _getOutputClockSource() { renderer.report("OutputClockSource"); }
    @Implementation protected static void _setExternalClockEnable(boolean state) { renderer.set("ExternalClock", state); }
    @Implementation protected static void _setUltraSonicFilterDSDEnable(boolean state) { renderer.set("UltraSonicFilterDSD", state); }
    @Implementation protected static void _getUltraSonicFilterDSDEnable() { renderer.report("UltraSonicFilterDSD"); }
    @Implementation protected static void _setResampling(int value) { renderer.set("Resampling", value); }
    @Implementation protected static void _getResampling() { renderer.report("Resampling"); }
    @Implementation protected static void _setUSBSPDIFMode(boolean on) { renderer.set("USBSPDIFMode", on); }
    @Implementation protected static void _getUSBSPDIFMode() { renderer.report("USBSPDIFMode"); }
    @Implementation protected static void _setAnalogOutputLevel(int value) { renderer.set("AnalogOutputLevel", value); }
    @Implementation protected static void _getAnalogOutputLevel() { renderer.report("AnalogOutputLevel"); }
    @Implementation protected static void _setAnalogBalance(int value) { renderer.set("AnalogBalance", value); }
    @Implementation protected static void _getAnalogBalance() { renderer.report("AnalogBalance"); }
    @Implementation protected static void _setVolControlDisable(int value) { renderer.set("VolControlDisable", value); }
    @Implementation protected static void _getVolControlDisable() { renderer.report("VolControlDisable"); }
    @Implementation protected static void _setPublicDNS(boolean on) { renderer.set("PublicDNS", on); }
    @Implementation protected static void _getPublicDNS() { renderer.report("PublicDNS"); }
    @Implementation protected static void _setPlexEnable(boolean enable) { renderer.setPlex(enable); }
    @Implementation protected static void _getPlexEnable() { renderer.report("Plex"); }
    @Implementation protected static void _setOutputEnable(int index, boolean enable) { renderer.set("Output" + index, enable); }
    @Implementation protected static void _getOutputEnable(int index) { renderer.report("Output" + index); }

    @Implementation
    protected static void _setScreensaver(int hour, int minutes) {
        renderer.set("Screensaver", hour * 60 + minutes);
    }

    @Implementation
    protected static void _getScreensaver() {
        renderer.report("Screensaver");
    }

    @Implementation
    protected static void _setResamplingDetail(int first, int second, int third, int fourth, int fifth) {
        renderer.set("ResamplingDetail" + first, second + "," + third + "," + fourth + "," + fifth);
    }

    @Implementation
    protected static void _getResamplingDetail(int first, int second, int third, int fourth) {
        String value = renderer.settings.get("ResamplingDetail" + first);
        if (value != null) {
            String[] v = value.split(",");
            SimulatedRenderer.player(l -> l.onResamplingDetail(String.valueOf(first), v[0], v[1], v[2]));
        }
    }

    // ---- service accounts

    /** Signs in with the user and the password, which comes encrypted under the renderer's key. */
    @Implementation
    protected static void _credentialSetAction(String service, String value, String type) {
        renderer.login(service, value, type);
    }

    @Implementation
    protected static void _credentialGetAction(String service) {
        String[] account = renderer.accounts.get(service);
        String name = account == null ? "" : account[0];
        SimulatedRenderer.device(l -> l.onCredentialNameChanged(name));
    }

    @Implementation
    protected static void _credentialClearAction(String service) {
        renderer.logout(service);
    }

    @Implementation
    protected static void _credentialServiceLogin(String service) {
        renderer.relogin(service);
    }

    @Implementation
    protected static void _credentialServiceRelogin(String service, String type) {
        renderer.relogin(service);
    }

    @Implementation
    protected static void _credentialSetEnabledAction(String service, boolean enabled) {
        String[] account = renderer.accounts.computeIfAbsent(service, s -> new String[]{"", "", "false"});
        account[2] = String.valueOf(enabled);
    }

    @Implementation
    protected static byte[] _credentialGetPublicKey() {
        return renderer.publicKey();
    }

    @Implementation
    protected static boolean _isTidalSupported() {
        return renderer.offers("Tidal");
    }

    @Implementation
    protected static boolean _isVeltabexSupported() {
        return renderer.offers("Veltabex");
    }

    @Implementation
    protected static boolean _isTidalEnabled() {
        return renderer.enabled("tidalhifi.com") || renderer.enabled("tidal.oauth2");
    }

    @Implementation
    protected static boolean _isVeltabexEnabled() {
        return renderer.enabled("veltabex.com");
    }

    @Implementation
    protected static void _setTidalToken(String type) {
        renderer.tidalToken = type;
    }

    @Implementation
    protected static String _getTidalToken() {
        return renderer.tidalToken;
    }

    @Implementation
    protected static void _setTidalUserName(String type) {
        renderer.tidalUser = type;
    }

    @Implementation
    protected static String _getTidalUserName() {
        return renderer.tidalUser;
    }

    @Implementation
    protected static String _getTidalCountryCode() {
        return renderer.tidalCountry;
    }

    @Implementation
    protected static boolean _isUsingTidalOAuth() {
        return renderer.tidalOAuth;
    }

    @Implementation
    protected static String _getVeltabexToken() {
        return renderer.token("veltabex.com");
    }

    @Implementation
    protected static String _getVeltabexAppID() {
        return renderer.token("veltabex.com") == null ? null : SimulatedRenderer.VELTABEX_APP_ID;
    }

    @Implementation
    protected static String _getVeltabexUserName() {
        String[] account = renderer.accounts.get("veltabex.com");
        return account == null ? null : account[0];
    }

    /**
     * The app sends the OAuth sign-in as (service, user name, password, access token, refresh
     * token, expires in, user id).
     */
    @Implementation
    protected static void _setOauth(String service, String userName, String password, String accessToken,
                                    String refreshToken, int expiresIn, String userId) {
        renderer.signedIn(service, userName, accessToken);
        renderer.tidalOAuth = SimulatedRenderer.isTidal(service);
    }

    @Implementation
    protected static void _getPlexCode() {
        renderer.reportPlexCode();
    }

    @Implementation
    protected static void _getPlexUserInfo() {
        renderer.reportPlexUser();
    }

    @Implementation
    protected static void _setTuneInDetails(String type) {
        renderer.setTuneInUser(type);
    }

    @Implementation
    protected static void _setTuneInLoginAction() {
        renderer.tuneInLogin();
    }

    @Implementation
    protected static String _getTuneInID() {
        return renderer.tuneInUser;
    }

    // ---- what the renderer's model and firmware offer, and the server's

    @Implementation
    protected static boolean _isAnalogBalanceSupport() {
        return renderer.offers("AnalogBalance");
    }

    @Implementation
    protected static boolean _isDefaultRadioSupport() {
        return renderer.offers("DefaultRadio");
    }

    @Implementation
    protected static boolean _isExternalClockSupport() {
        return renderer.offers("ExternalClock");
    }

    @Implementation
    protected static boolean _isLEDControl() {
        return renderer.offers("LED");
    }

    @Implementation
    protected static boolean _isLeedhVolumeSupport() {
        return renderer.offers("Leedh");
    }

    @Implementation
    protected static boolean _isLinnSupport() {
        return renderer.offers("Linn");
    }

    @Implementation
    protected static boolean _isLuminAmp() {
        return renderer.offers("Amp");
    }

    @Implementation
    protected static boolean _isLuminD3() {
        return renderer.offers("D3");
    }

    @Implementation
    protected static boolean _isLuminDAC() {
        return renderer.offers("DAC");
    }

    @Implementation
    protected static boolean _isLuminX1() {
        return renderer.offers("X1");
    }

    @Implementation
    protected static boolean _isLuminSupportDSD256() {
        return renderer.offers("DSD256");
    }

    @Implementation
    protected static boolean _isMQASupport() {
        return renderer.offers("MQA");
    }

    @Implementation
    protected static boolean _isMagicAudioSupported() {
        return renderer.offers("MagicAudio");
    }

    @Implementation
    protected static boolean _isPlexSupport() {
        return renderer.offers("Plex");
    }

    @Implementation
    protected static boolean _isRAATSupport() {
        return renderer.offers("RAAT");
    }

    @Implementation
    protected static boolean _isSongcastSupport() {
        return renderer.offers("Songcast");
    }

    @Implementation
    protected static boolean _isSpotifySupport() {
        return renderer.offers("Spotify");
    }

    @Implementation
    protected static boolean _isTidalConnectSupport() {
        return renderer.offers("TidalConnect");
    }

    @Implementation
    protected static boolean _isUSFilterSupport1() {
        return renderer.offers("USFilter1");
    }

    @Implementation
    protected static boolean _isLuminserver() {
        return server.features.contains("Server");
    }

    @Implementation
    protected static int _getServerDBVersion() {
        return serverSelected && server.features.contains("Database") ? server.dbVersion : 0;
    }

    @Implementation
    protected static boolean _isServerFPBrightnessSupport() {
        return server.features.contains("FPBrightness");
    }

    @Implementation
    protected static boolean _isServerNetworkLEDSupport() {
        return server.features.contains("NetworkLED");
    }

    @Implementation
    protected static boolean _isServerRescanSupport() {
        return server.features.contains("Rescan");
    }

    @Implementation
    protected static boolean _isServerSMBSupport() {
        return server.features.contains("SMB");
    }
}
