package standin;

import com.plutinosoft.platinum.DeviceData;
import com.plutinosoft.platinum.MediaObject;

import app.media.PlaybackListener;
import app.player.PlaybackController;
import app.remote.PlaybackState;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;

import streamplayer.controller.UPnP_Manager;

/**
 * Stands in for the renderer that the native library platinum-jni controls: transport, position,
 * volume and mute, the play queue, inputs, the radio list, the setting values and the service
 * accounts. It keeps what the calls set, answers from it, and reports changes through
 * UPnP_Manager as the device's events.
 */
public class SimulatedRenderer {
    public static final String BASE = "http://127.0.0.1:49152";
    /**
     * The models the stand-in can be, each with what it offers, named as the capability natives
     * are; "name@version" is offered from that firmware version on. They follow the app's rules
     * (RendererViewModel2.loadState): the basic model (D3) and the amplifier have no volume
     * control, and Spotify, the ultrasonic filter, the LED, the balance and the external clock
     * come with the firmware generations 10, 11 and 14.
     */
    static final Map<String, List<String>> MODELS = new HashMap<>();

    static {
        MODELS.put("Example X1", Arrays.asList("Linn", "X1", "Radio", "DefaultRadio", "InputLabel", "VolumeControl",
                "Tidal", "Veltabex", "Spotify@10.0", "TidalConnect@20.0", "Plex@19.1", "RAAT", "Songcast", "MQA",
                "MagicAudio", "Leedh", "LED@14.0", "DSD256", "ExternalClock@14.0", "USFilter1@11.0", "AnalogBalance@14.0"));
        MODELS.put("Example W1", Arrays.asList("Linn", "DAC", "Radio", "InputLabel", "VolumeControl", "Tidal", "Veltabex",
                "Spotify@10.0", "TidalConnect@20.0", "RAAT", "Songcast", "MQA", "LED@14.0"));
        MODELS.put("Example D3", Arrays.asList("Linn", "D3", "Radio", "InputLabel", "Tidal",
                "Veltabex", "Spotify@10.0", "TidalConnect@20.0", "RAAT", "Songcast", "Leedh", "LED@14.0"));
        MODELS.put("Example Amp", Arrays.asList("Linn", "Amp", "Radio", "InputLabel", "Tidal",
                "Veltabex", "Spotify@10.0", "RAAT", "Songcast", "Leedh", "AnalogBalance@14.0"));
    }

    /** The settings as the renderer leaves the factory, by the names it reports them under. */
    static final String[] FACTORY = {"PublicDNS", "false", "NetworkLED", "true", "FPBrightness", "1", "FPMode", "0",
            "Screensaver", "15", "RAAT", "true", "SongcastMode", "true", "MagicPlay", "false", "LeedhVolume", "false",
            "VolControlDisable", "1", "AnalogBalance", "0", "AnalogOutputLevel", "0", "Deemphasis", "false",
            "InvertPhase", "false", "UltraSonicFilterDSD", "false", "ExternalClock", "false",
            "PlaybackClockSource", "DISCRETE"};

    final String model;
    String firmware;
    public final DeviceData device;

    /** One queued track: its queue id and DIDL-Lite metadata. */
    static final class Track {
        final int id;
        final String didl;
        final MediaObject object;

        Track(int id, String didl) {
            this.id = id;
            this.didl = didl;
            this.object = MediaObject.getMediaObjectFromDIDL(didl);
        }
    }

    final List<Track> queue = new ArrayList<>();
    int nextId = 1;
    int currentId = -1;
    PlaybackState state = PlaybackState.LUMIN_STOPPED;
    /** Where the transport stood when it last set off, sought or held (s), and since when (ms). */
    int position;
    long since;
    /** Counts the times play set off; each time has its tick, which reports the position each second until the next. */
    volatile int plays;
    boolean shuffle, repeat, mute, standby;
    int volume = 20, maxVolume = 100, mqaMode;
    String room = "Living Room";
    final List<String[]> sources = new ArrayList<>(Arrays.asList(
            new String[]{"Playlist", "Playlist", "true"},
            new String[]{"Radio", "Radio", "true"},
            new String[]{"Optical 1", "Toslink", "true"},
            new String[]{"Analog 1", "Analog", "true"},
            new String[]{"Songcast", "Receiver", "true"}));
    int sourceIdx;
    final List<String[]> radio = new ArrayList<>();
    int currentRadioId = -1;
    /** The station the radio source plays or the sender the receiver plays, under an id of its own, as the current media. */
    Track station;
    final Map<String, String> settings = new HashMap<>();
    /** A newer firmware on offer; its answers come as the renderer's configuration messages. */
    final SimulatedFirmware update;
    /** The SongCast sender the receiver is set to, and its metadata. */
    String songcastSender, songcastMeta;
    int factoryResets;
    /** service id to {user, token, enabled} */
    final Map<String, String[]> accounts = new HashMap<>();
    String tidalToken, tidalUser, tidalCountry;
    boolean tidalOAuth;
    KeyPair keys;
    int tokens;
    /** The Plex PIN while waiting for it to be linked, "SUCCESS" once linked. */
    public String plexCode;
    String plexUser, plexEmail;
    String tuneInUser;

    public SimulatedRenderer() {
        this("Example X1", "20.2");
    }

    SimulatedRenderer(String model, String firmware) {
        this.model = model;
        this.firmware = firmware;
        update = new SimulatedFirmware(firmware, "20.3", (key, value) -> device(l -> l.onConfigValueChanged(key, value)));
        device = new DeviceData("uuid:standin-renderer-1", "Stand-in Player", model, "Stand-in",
                BASE + "/icon.png", BASE + "/description.xml");
        addChannel(1, "Stand-in Jazz", BASE + "/radio/jazz.mp3");
        addChannel(2, "Stand-in Classic", BASE + "/radio/classic.mp3");
        factorySettings();
    }

    /** Back to the factory's settings; a renderer with an external clock also has an output clock. */
    void factorySettings() {
        settings.clear();
        for (int i = 0; i < FACTORY.length; i += 2) {
            settings.put(FACTORY[i], FACTORY[i + 1]);
        }
        if (offers("ExternalClock")) {
            settings.put("OutputClockSource", "INTERNAL");
        }
    }

    boolean offers(String feature) {
        return offers(MODELS.get(model), firmware, feature);
    }

    static boolean offers(List<String> features, String firmware, String feature) {
        for (String entry : features) {
            String[] parts = entry.split("@");
            if (parts[0].equals(feature)) {
                return parts.length == 1 || compareVersions(firmware, parts[1]) >= 0;
            }
        }
        return false;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** The service accounts the renderer can sign in to: service id to {user, password}. */
    static final Map<String, String[]> SERVICE_USERS = new HashMap<>();
    /** The TuneIn users and their preset stations. */
    static final Map<String, String[]> TUNEIN_USERS = new HashMap<>();
    public static final String VELTABEX_APP_ID = "standin-app-1";
    static final int TUNEIN_FIRST_ID = 100;

    static {
        SERVICE_USERS.put("tidalhifi.com", new String[]{"listener@example.com", "tidal-pass"});
        SERVICE_USERS.put("veltabex.com", new String[]{"listener@example.com", "veltabex-pass"});
        TUNEIN_USERS.put("radiofan", new String[]{"Stand-in Talk", "Stand-in Blues"});
    }

    private void addChannel(int id, String title, String uri) {
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"radio" + id + "\" parentID=\"radio\" restricted=\"1\">"
                + "<dc:title>" + title + "</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class>"
                + "<upnp:icon>" + BASE + "/radio/" + id + ".png</upnp:icon><res protocolInfo=\"http-get:*:audio/mpeg:*\">" + uri
                + "</res></item></DIDL-Lite>";
        radio.add(new String[]{String.valueOf(id), didl, uri});
    }

    /**
     * The device's events come in on the network thread, one after another and a network round
     * trip (a few ms) after what caused them, as a device's do.
     */
    static final ScheduledThreadPoolExecutor EVENTS = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "platinum-events");
        thread.setDaemon(true);
        return thread;
    });

    static void player(UPnP_Manager.Event<PlaybackListener> event) {
        EVENTS.schedule(() -> UPnP_Manager.getInstance().onPlayerEvent(event), 5, TimeUnit.MILLISECONDS);
    }

    static void device(UPnP_Manager.Event<PlaybackController.PlaybackListener> event) {
        EVENTS.schedule(() -> UPnP_Manager.getInstance().onDeviceEvent(event), 5, TimeUnit.MILLISECONDS);
    }

    /** Waits (5 s at most) until the event being handed on, if one is, has been handled: what it asked for is queued by then. */
    static void awaitEventHandled() {
        try {
            EVENTS.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new IllegalStateException("the device events' thread is stuck", e);
        }
    }

    // ---- queue and transport

    int indexOf(int id) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    Track current() {
        int i = indexOf(currentId);
        return i < 0 ? null : queue.get(i);
    }

    /**
     * Inserts after the track with queue id afterId (0: at the start, -1: at the end); with play,
     * the first inserted track starts. A batch holding an entry with no metadata is refused whole.
     */
    void insert(String[] didls, int afterId, boolean play) {
        for (String didl : didls) {
            if (didl == null || didl.isEmpty()) {
                return;
            }
        }
        int after = afterId > 0 ? indexOf(afterId) : -1;
        int at = afterId == 0 ? 0 : after < 0 ? queue.size() : after + 1;
        int first = -1;
        for (String didl : didls) {
            Track track = new Track(nextId++, didl);
            queue.add(at++, track);
            if (first < 0) {
                first = track.id;
            }
        }
        queueChanged();
        if (play && first > 0) {
            select(first);
            setState(PlaybackState.LUMIN_PLAYING);
        }
    }

    /** A queue track plays now, from the playlist source, not the station, from its start. */
    void select(int id) {
        currentId = id;
        station = null;
        selectSourceType("Playlist");
        setPosition(0);
        reportTrack(current());
    }

    void reportTrack(Track t) {
        int index = indexOf(currentId);
        int pos = position();
        player(l -> l.onQueueIndexChanged(index));
        if (t != null && t.object != null) {
            player(l -> {
                l.onTitleChanged(t.object.getTitle());
                String[] artists = t.object.getArtist();
                l.onArtistChanged(artists == null ? null : artists[0]);
                l.onUriChanged(t.object.getItemURI());
                l.onDurationChanged(t.object.getDuration());
                l.onPositionChanged(pos);
            });
        }
    }

    /** The position moves on while playing, from where it last set off. */
    int position() {
        long elapsed = state == PlaybackState.LUMIN_PLAYING ? System.currentTimeMillis() - since : 0;
        return position + (int) (elapsed / 1000);
    }

    void setPosition(int seconds) {
        position = seconds;
        since = System.currentTimeMillis();
    }

    /** Leaving play holds the position, which the renderer reports; play sets off from it and reports it each second. */
    void setState(PlaybackState newState) {
        boolean wasPlaying = state == PlaybackState.LUMIN_PLAYING;
        setPosition(position());
        state = newState;
        reportTransport();
        if (wasPlaying && state != PlaybackState.LUMIN_PLAYING) {
            int pos = position;
            player(l -> l.onPositionChanged(pos));
        } else if (!wasPlaying && state == PlaybackState.LUMIN_PLAYING) {
            int run = ++plays;
            EVENTS.schedule(() -> tick(run), 1, TimeUnit.SECONDS);
        }
    }

    void tick(int run) {
        if (run == plays && state == PlaybackState.LUMIN_PLAYING && this == ShadowLuminController.renderer) {
            UPnP_Manager.getInstance().onPlayerEvent(l -> l.onPositionChanged(position()));
            EVENTS.schedule(() -> tick(run), 1000 - (System.currentTimeMillis() - since) % 1000, TimeUnit.MILLISECONDS);
        }
    }

    void reportTransport() {
        boolean playing = state == PlaybackState.LUMIN_PLAYING;
        boolean paused = state == PlaybackState.LUMIN_PAUSED;
        boolean stopped = state == PlaybackState.LUMIN_STOPPED;
        int code = state.getValue();
        player(l -> {
            l.onPlayingChanged(playing);
            l.onPausedChanged(paused);
            l.onStoppedChanged(stopped);
            l.onStateCodeChanged(code);
        });
    }

    void play() {
        if (current() == null) {
            if (queue.isEmpty()) {
                return;
            }
            select(queue.get(0).id);
        }
        setState(PlaybackState.LUMIN_PLAYING);
    }

    void step(int by) {
        int i = indexOf(currentId);
        if (queue.isEmpty() || i < 0) {
            return;
        }
        int next = i + by;
        if (next < 0 || next >= queue.size()) {
            if (!repeat) {
                setState(PlaybackState.LUMIN_STOPPED);
                return;
            }
            next = (next + queue.size()) % queue.size();
        }
        select(queue.get(next).id);
    }

    /** Removes the track with queue id id; removing the current track stops the transport. */
    void remove(int id) {
        int index = indexOf(id);
        if (index < 0) {
            return;
        }
        queue.remove(index);
        if (id == currentId) {
            currentId = -1;
            setState(PlaybackState.LUMIN_STOPPED);
        }
    }

    /** Moves the track with queue id id after the track afterId (0: to the start). */
    void move(int id, int afterId) {
        int from = indexOf(id);
        if (from < 0 || id == afterId || (afterId != 0 && indexOf(afterId) < 0)) {
            return;
        }
        Track track = queue.remove(from);
        queue.add(afterId == 0 ? 0 : indexOf(afterId) + 1, track);
    }

    void queueChanged() {
        int count = queue.size();
        int index = indexOf(currentId);
        device(PlaybackController.PlaybackListener::onPlaylistUpdated);
        player(l -> {
            l.onTrackCountChanged(count);
            l.onQueueIndexChanged(index);
        });
    }

    /** The answer to a position request: where the transport stands. */
    void reportPosition() {
        Track t = current();
        int duration = t == null || t.object == null ? 0 : t.object.getDuration();
        int pos = position();
        boolean sh = shuffle, rp = repeat;
        player(l -> {
            l.onPositionChanged(pos);
            l.onSeekPositionChanged(pos);
            l.onDurationChanged(duration);
            l.onShuffleChanged(sh);
            l.onRepeatChanged(rp);
            l.onConnectedChanged(true);
        });
        reportTransport();
    }

    /** The answer to a media request: what the current track is. */
    void reportMedia() {
        Track t = current();
        int count = queue.size();
        player(l -> {
            l.onMetadataChanged(t != null);
            l.onTrackCountChanged(count);
        });
        if (playingId() != currentId) {
            reportStation();
        } else if (t != null) {
            reportTrack(t);
        }
    }

    /** The id of what plays: the station on the radio source or the sender on the receiver, else the queue's current track. */
    int playingId() {
        String type = sources.get(sourceIdx)[1];
        return station != null && ("Radio".equals(type) || "Receiver".equals(type)) ? station.id : currentId;
    }

    /** The station is reported as a track is, in no queue position. */
    void reportStation() {
        MediaObject object = station.object;
        int pos = position();
        player(l -> {
            l.onQueueIndexChanged(-1);
            l.onTitleChanged(object.getTitle());
            l.onUriChanged(object.getItemURI());
            l.onDurationChanged(0);
            l.onPositionChanged(pos);
        });
    }

    // ---- volume

    /** The volume is reported with its range, as the device's volume event carries both. */
    void setVolume(int value) {
        volume = Math.max(0, Math.min(maxVolume, value));
        int v = volume, max = maxVolume;
        player(l -> {
            l.onVolumeStepChanged(max);
            l.onVolumeChanged(v);
        });
    }

    void setMute(boolean value) {
        mute = value;
        player(l -> l.onMuteChanged(value));
    }

    // ---- inputs and radio

    void selectSource(int index) {
        if (index < 0 || index >= sources.size()) {
            return;
        }
        sourceIdx = index;
        String name = sources.get(index)[0];
        device(l -> l.onMediaSourceChanged(name));
    }

    /** Switches to the first source of this type, unless one of that type is on. */
    void selectSourceType(String type) {
        for (int i = 0; i < sources.size() && !type.equals(sources.get(sourceIdx)[1]); i++) {
            if (type.equals(sources.get(i)[1])) {
                selectSource(i);
            }
        }
    }

    String[] channel(int id) {
        for (String[] c : radio) {
            if (Integer.parseInt(c[0]) == id) {
                return c;
            }
        }
        return null;
    }

    int[] radioIds() {
        int[] ids = new int[radio.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt(radio.get(i)[0]);
        }
        return ids;
    }

    void changeChannel(int id) {
        if (channel(id) == null) {
            return;
        }
        currentRadioId = id;
        play(new Track(nextId++, channel(id)[1]), "Radio");
    }

    /** The station, or the sender, plays from its start on the source of this type. */
    void play(Track track, String sourceType) {
        station = track;
        selectSourceType(sourceType);
        setPosition(0);
        setState(PlaybackState.LUMIN_PLAYING);
        reportStation();
    }

    // ---- settings: kept by name, answered through the device's name/value event

    void set(String name, Object value) {
        settings.put(name, String.valueOf(value));
    }

    public String get(String name) {
        return settings.get(name);
    }

    /** The output clock source has its own event; the other settings come as a device message. */
    void report(String name) {
        String value = settings.get(name);
        if ("OutputClockSource".equals(name) && value != null) {
            device(l -> l.onClockSourceChanged(value));
        } else if (value != null) {
            device(l -> l.onDeviceMessage(name, value));
        }
    }

    /** A subscription's first event carries each setting the renderer holds. */
    void reportSettings() {
        for (String name : new ArrayList<>(settings.keySet())) {
            report(name);
        }
    }

    // ---- accounts

    boolean enabled(String service) {
        String[] a = accounts.get(service);
        return a != null && "true".equals(a[2]);
    }

    static boolean isTidal(String service) {
        return "tidalhifi.com".equals(service) || "tidal.oauth2".equals(service);
    }

    public String token(String service) {
        String[] a = accounts.get(service);
        return a == null || a[1].isEmpty() ? null : a[1];
    }

    byte[] publicKey() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                keys = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys.getPublic().getEncoded();
    }

    /** The password the app sent: RSA-OAEP under the renderer's key, then Base64. */
    String decrypt(String secret) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
            publicKey();
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(secret)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Signs in to the service with the account it holds and takes a token from it; a wrong user or
     * password is refused and leaves the account as it was.
     */
    boolean login(String service, String user, String secret) {
        String[] known = SERVICE_USERS.get(service);
        if (known == null || !known[0].equals(user) || !known[1].equals(decrypt(secret))) {
            String event = (isTidal(service) ? "Tidal" : "Veltabex") + "LoginError";
            device(l -> l.onDeviceMessage(event, "Wrong user name or password"));
            return false;
        }
        signedIn(service, user, service + "-token-" + (++tokens));
        tidalOAuth &= !isTidal(service);
        return true;
    }

    void signedIn(String service, String user, String token) {
        String[] a = accounts.computeIfAbsent(service, s -> new String[]{"", "", "true"});
        a[0] = user;
        a[1] = token;
        if (isTidal(service)) {
            tidalToken = token;
            tidalUser = user;
            tidalCountry = "US";
        }
        String event = (isTidal(service) ? "Tidal" : "Veltabex") + "Token";
        device(l -> l.onDeviceMessage(event, token));
    }

    /** The ids of one account: both Tidal ids are one account on the renderer. */
    static String[] ids(String service) {
        return isTidal(service) ? new String[]{"tidalhifi.com", "tidal.oauth2"} : new String[]{service};
    }

    /** Signs in again with the account's user and hands out a new token. */
    void relogin(String service) {
        for (String id : ids(service)) {
            String[] a = accounts.get(id);
            if (a != null && !a[0].isEmpty()) {
                signedIn(id, a[0], id + "-token-" + (++tokens));
                return;
            }
        }
    }

    void logout(String service) {
        for (String id : ids(service)) {
            String[] a = accounts.get(id);
            if (a != null) {
                a[0] = "";
                a[1] = "";
            }
        }
        if (isTidal(service)) {
            tidalToken = null;
            tidalUser = null;
            tidalOAuth = false;
        }
    }

    /** Turning Plex on asks Plex for a PIN, which the renderer shows until it is linked. */
    void setPlex(boolean on) {
        set("Plex", on);
        plexCode = on ? String.format("%04X", 0xA000 + (++tokens)) : null;
        plexUser = null;
        plexEmail = null;
        report("Plex");
        reportPlexCode();
    }

    void reportPlexCode() {
        String code = plexCode;
        if (code != null) {
            device(l -> l.onDeviceMessage("PlexCode", code));
        }
    }

    /** The linked Plex account, as device messages: its user, email and the renderer's name there. */
    void reportPlexUser() {
        String user = plexUser, email = plexEmail, name = room;
        if (user != null) {
            device(l -> {
                l.onDeviceMessage("PlexUsername", user);
                l.onDeviceMessage("PlexEmail", email);
                l.onDeviceMessage("PlexFriendlyName", name);
            });
        }
    }

    /** Stands in for the user entering the PIN on Plex's link page. */
    public boolean linkPlex(String pin) {
        if (plexCode == null || !plexCode.equals(pin)) {
            return false;
        }
        plexCode = "SUCCESS";
        plexUser = "plexlistener";
        plexEmail = "plexlistener@example.com";
        reportPlexCode();
        return true;
    }

    /** The TuneIn login replaces the user's stations in the radio list with those TuneIn holds, and tells of the new list. */
    void tuneInLogin() {
        radio.removeIf(c -> Integer.parseInt(c[0]) >= TUNEIN_FIRST_ID);
        String[] stations = tuneInUser == null ? null : TUNEIN_USERS.get(tuneInUser);
        for (int i = 0; stations != null && i < stations.length; i++) {
            addChannel(TUNEIN_FIRST_ID + i, stations[i], BASE + "/radio/tunein" + i + ".mp3");
        }
        // the device tells of its changed preset list, with the number of presets
        int presets = radio.size();
        device(l -> l.onPresetChanged(presets));
    }

    void setTuneInUser(String user) {
        tuneInUser = user == null || user.isEmpty() ? null : user;
        if (tuneInUser == null) {
            tuneInLogin();
        }
    }
}
