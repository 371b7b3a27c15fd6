/*
 * Exposes a native media-control library to Java through JNI. The static initializer loads the
 * library, each private static native method is a direct entry point into it, and the public
 * instance methods wrap those entry points. One process-wide object is created lazily by
 * getInstance, which stores the long returned by _init; releaseInstance tears the native side down
 * and drops that object. Many wrappers first call getCurrentRenderer or getCurrentServer and, when
 * nothing is selected, skip the native call or return false, null, 0 or -1, while others forward
 * straight through. Raw String arrays from native code become SourceRef and RadioChannel objects,
 * and each open* method ends in _openMediaInBatch.
 */
package com.velvenia;

import com.plutinosoft.platinum.DeviceData;
import com.plutinosoft.platinum.MediaObject;
import com.plutinosoft.platinum.RadioChannel;
import com.plutinosoft.platinum.SourceRef;

public class LuminController {
    /**
     * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object. It is null until the first getInstance call and becomes null again after
     * releaseInstance.
     */
    public static volatile LuminController instance;
    /**
     * Taken from getClass() at construction, so it holds the runtime class name. That name differs
     * from this class's own name only for a subclass instance.
     */
    public final String className = getClass().getName();
    /**
     * Set once from the constructor argument; getInstance passes the value returned by _init.
     * discoverDevices is the only shown method that hands this value back to native code.
     */
    public final long handle;

    static {
        // Runs once when the class is initialized, before any native method can be linked. If the
        // library can't be loaded, class initialization fails with UnsatisfiedLinkError, and later
        // uses of the class then throw NoClassDefFoundError.
        System.loadLibrary("platinum-jni");
    }

    /**
     * Storing the handle is all the constructor does. It does not set instance, so an object built
     * here directly is separate from the one getInstance returns.
     */
    public LuminController(long paramLong) {
        this.handle = paramLong;
    }

    /**
     * Returns the shared object and creates it on first use with double-checked locking. The
     * unlocked read serves the common case, and the class lock is taken only while instance is
     * still null.
     */
    public static LuminController getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (LuminController.class) {
            // Rechecked under the lock because two threads may both pass the first test. The
            // second thread to enter finds the object the first one built and returns it, without
            // calling _init a second time.
            if (instance != null) {
                return instance;
            }
            // _init runs inside the lock, so concurrent first calls produce one native handle.
            // After releaseInstance, the next call reaches this line again and builds a new object
            // around a new _init result.
            instance = new LuminController(_init());
        }
        return instance;
    }

    private static native void _clearInstance();

    private static native void _credentialClearAction(String service);

    private static native void _credentialGetAction(String service);

    private static native byte[] _credentialGetPublicKey();

    private static native void _credentialServiceLogin(String service);

    private static native void _credentialServiceRelogin(String service, String type);

    private static native void _credentialSetAction(String service, String value, String type);

    private static native void _credentialSetEnabledAction(String service, boolean enabled);

    /**
     * The only native entry point that takes the stored handle as an argument; the other natives
     * declared here take no handle.
     */
    private static native long _doDiscovery(long handle);

    private static native void _getAboutString(int type);

    private static native void _getAnalogBalance();

    private static native void _getAnalogOutputLevel();

    private static native void _getBalance();

    /**
     * Yields the raw field array that getRadioChannel wraps in a RadioChannel, or null, which
     * getRadioChannel passes on as null.
     */
    private static native String[] _getChannelInRadio(int index);

    private static native int[] _getCurrentPlaylist();

    private static native String _getCurrentProductRoom();

    private static native int _getCurrentRadioID();

    private static native int[] _getCurrentRadioList();

    private static native DeviceData _getCurrentRenderer();

    private static native DeviceData _getCurrentServer();

    private static native int _getCurrentSongId();

    private static native int _getCurrentSongIndex();

    private static native int _getCurrentTime();

    private static native void _getDeemphasis();

    private static native void _getDefaultRadioEnable();

    private static native void _getDigitalAudioEnable();

    private static native void _getDsd2Pcm();

    private static native int _getDuration();

    private static native void _getExternalClockEnable();

    private static native void _getFPBrightness();

    private static native void _getFPMode();

    private static native void _getFade();

    private static native void _getIDArrayAction();

    private static native void _getInvertPhaseEnable();

    private static native MediaObject _getItemInfo(DeviceData serverRef, String path);

    private static native void _getLeedhVolumeEnable();

    private static native void _getMQAMode();

    private static native DeviceData[] _getMagicAudioRendererList();

    private static native void _getMagicAudioVer();

    private static native int _getMagicAudioVersion();

    private static native void _getMagicPlayEnable();

    private static native void _getMaxVolume();

    private static native void _getMediaInfo();

    private static native void _getMute();

    private static native void _getNetworkLED();

    private static native int _getNextPrevChannel(boolean next);

    private static native void _getOutputClockSource();

    private static native void _getOutputEnable(int index);

    private static native void _getPlaybackClockSource();

    private static native int _getPlaylistCount();

    private static native MediaObject _getPlaylistItem(int index);

    private static native MediaObject _getPlaylistItemByIdx(int index);

    private static native void _getPlexCode();

    private static native String _getPlexCodeCache();

    private static native String _getPlexEmail();

    private static native void _getPlexEnable();

    private static native String _getPlexFriendlyName();

    private static native void _getPlexUserInfo();

    private static native String _getPlexUsername();

    private static native void _getPosInfo();

    private static native String _getProductRoom(String uuid);

    private static native void _getPublicDNS();

    private static native String _getVeltabexAppID();

    private static native String _getVeltabexToken();

    private static native String _getVeltabexUserName();

    private static native void _getRAATEnable();

    private static native DeviceData[] _getRendererList();

    private static native boolean _getRepeat();

    private static native void _getResampling();

    private static native void _getResamplingDetail(int first, int second, int third, int fourth);

    private static native void _getScreensaver();

    private static native String _getSearchCap();

    /**
     * Yields the raw array that getSelectedSourceRef hands whole to the SourceRef constructor.
     */
    private static native String[] _getSelectedSourceType();

    private static native String _getServerDBHash();

    private static native int _getServerDBVersion();

    private static native DeviceData[] _getServerList();

    private static native int _getServerState();

    private static native boolean _getShuffle();

    private static native DeviceData[] _getSongcastList();

    private static native String _getSongcastMeta(String uuid);

    private static native void _getSongcastMode();

    private static native String _getSongcastSender();

    private static native String[] _getSourceByIndex(int index);

    private static native int _getSourceCount();

    private static native int _getSourceIdx();

    /**
     * Yields a flat array with three strings per source; getSourceRefs reads it in steps of three,
     * up to _getSourceCount entries.
     */
    private static native String[] _getSourceMap();

    private static native void _getSpotifyEnable();

    private static native void _getSpotifyNormalization();

    private static native void _getTidalConnectEnable();

    private static native String _getTidalCountryCode();

    private static native String _getTidalToken();

    private static native String _getTidalUserName();

    private static native void _getTimeAction();

    private static native int _getTrackMax();

    private static native String _getTuneInID();

    private static native void _getUSBSPDIFMode();

    private static native void _getUltraSonicFilterDSDEnable();

    private static native void _getVolControlDisable();

    private static native void _getVolume();

    private static native void _getVolumeLimit();

    private static native long _init();

    private static native void _insertMedia(int index, String path, String type);

    private static native boolean _isAnalogBalanceSupport();

    private static native boolean _isDefaultRadioSupport();

    private static native boolean _isExternalClockSupport();

    private static native boolean _isInputLabelSupport();

    private static native boolean _isLEDControl();

    private static native boolean _isLeedhVolumeSupport();

    private static native boolean _isLinnSupport();

    private static native boolean _isLuminAmp();

    private static native boolean _isLuminD3();

    private static native boolean _isLuminDAC();

    private static native boolean _isLuminSupportDSD256();

    private static native boolean _isLuminX1();

    private static native boolean _isLuminserver();

    private static native boolean _isMQASupport();

    private static native boolean _isMagicAudioSupported();

    private static native boolean _isPlexSupport();

    private static native boolean _isVeltabexEnabled();

    private static native boolean _isVeltabexHaveUsername();

    private static native boolean _isVeltabexSupported();

    private static native boolean _isRAATSupport();

    private static native boolean _isRadioSupported();

    private static native boolean _isServerFPBrightnessSupport();

    private static native boolean _isServerNetworkLEDSupport();

    private static native boolean _isServerRescanSupport();

    private static native boolean _isServerSMBSupport();

    private static native boolean _isSongcastSupport();

    private static native boolean _isSpotifySupport();

    private static native boolean _isTidalConnectSupport();

    private static native boolean _isTidalEnabled();

    private static native boolean _isTidalHaveUsername();

    private static native boolean _isTidalSupported();

    private static native boolean _isUSFilterSupport1();

    private static native boolean _isUsingTidalOAuth();

    private static native boolean _isVolumeControlSupport();

    private static native void _luminServer_FirmwareCheckNew(int type);

    private static native void _luminServer_FirmwareDownload(int type);

    private static native void _luminServer_FirmwareDownloadUpgrade(int type);

    private static native void _luminServer_FirmwareFactoryReset(int type);

    private static native void _luminServer_FirmwareGetCurrent(int type);

    private static native void _luminServer_FirmwareLastCheckNew(int type);

    private static native void _luminServer_FirmwareProgress(int type);

    private static native void _luminServer_FirmwareProtocol(int type);

    private static native void _luminServer_FirmwareUpgrade(int type);

    private static native void _luminServer_GetAboutString(int type);

    private static native void _luminServer_GetFPBrightnessAction();

    private static native void _luminServer_GetNetworkLEDAction();

    private static native void _luminServer_GetSMBEnableAction();

    private static native void _luminServer_GetServerNameAction();

    private static native void _luminServer_GetServerStateAction();

    private static native void _luminServer_RescanAction();

    private static native void _luminServer_SetFPBrightnessAction(int value);

    private static native void _luminServer_SetNetworkLEDAction(boolean enabled);

    private static native void _luminServer_SetSMBEnableAction(boolean enabled);

    private static native void _luminServer_SetServerNameAction(String type);

    private static native void _magicAudio_FirmwareCheckNew(int type);

    private static native void _magicAudio_FirmwareDownload(int type);

    private static native void _magicAudio_FirmwareDownloadUpgrade(int type);

    private static native void _magicAudio_FirmwareFactoryReset(int type);

    private static native void _magicAudio_FirmwareGetCurrent(int type);

    private static native void _magicAudio_FirmwareLastCheckNew(int type);

    private static native void _magicAudio_FirmwareProgress(int type);

    private static native void _magicAudio_FirmwareProtocol(int type);

    private static native void _magicAudio_FirmwareUpgrade(int type);

    private static native void _moveMedia(int fromIndex, int toIndex);

    private static native void _next();

    /**
     * The wrappers pass the caller's list first and the index second. They fix the third argument
     * to true and put their own flag in the fourth, notify, position.
     */
    private static native void _openMediaInBatch(String[] medias, int index, boolean isAudio, boolean notify);

    private static native void _pause();

    private static native void _play();

    private static native void _previous();

    private static native void _radiochangeChannel(int index);

    private static native void _receiver_PlayActions();

    private static native void _receiver_ProtocolInfoActions();

    private static native void _receiver_SenderActions();

    private static native void _receiver_SetSenderActions(String sender, String data);

    private static native void _receiver_StopActions();

    private static native void _receiver_TransportStateActions();

    private static native void _refreshDevice();

    private static native void _removeAllMusics();

    private static native void _removeMedia(int index);

    private static native void _removeMediaInBatch(int[] medias);

    private static native void _removeRenderer(String uuid);

    private static native void _removeServer(String uuid);

    private static native boolean _rendererSelected();

    /**
     * The index and total arguments are the paging window that searchServer passes through
     * unchanged.
     */
    private static native MediaObject[]
    _searchServer(DeviceData serverRef, String objectID, String q, int index, int total);

    private static native boolean _searchUPNPDevice(String search, String type);

    private static native void _seekId(String id);

    private static native void _seekIndex(int index);

    private static native void _seekSecondAbsolute(int second);

    private static native void _seekSecondRelative(int second);

    private static native void _sender_MetadataActions();

    private static native void _setAnalogBalance(int value);

    private static native void _setAnalogOutputLevel(int value);

    private static native void _setCurrentId(int id);

    private static native void _setCurrentRenderer(String uuid);

    private static native void _setCurrentServer(String uuid);

    private static native void _setDeemphasis(boolean state);

    private static native void _setDefaultRadioEnable(boolean state);

    private static native void _setDigitalAudioEnable(int value);

    private static native void _setDsd2Pcm(int value);

    private static native void _setExternalClockEnable(boolean state);

    private static native void _setFPBrightness(int value);

    private static native void _setFPMode(int value);

    private static native void _setInputLabel(int index, String label);

    private static native void _setInvertPhaseEnable(boolean state);

    private static native void _setLeedhVolumeEnable(boolean state);

    private static native void _setMQAMode(int value);

    private static native void _setMagicAudioVersion(int version);

    private static native void _setMagicPlayEnable(boolean state);

    private static native void _setMaxVolume(int value);

    private static native void _setMute(boolean mute);

    private static native void _setNetworkLED(boolean canOn);

    private static native void _setOauth(String accessToken, String refreshToken, String customerId,
                                         String countryCode, String expiredAfter, int mask, String logIn);

    private static native void _setOutputClockSource(String type);

    private static native void _setOutputEnable(int index, boolean enable);

    private static native void _setPlaybackClockSource(String type);

    private static native void _setPlexEnable(boolean enable);

    private static native void _setProductRoom(String type);

    private static native void _setPublicDNS(boolean on);

    private static native void _setRAATEnable(boolean on);

    private static native void _setRepeat(boolean state);

    private static native void _setResampling(int value);

    private static native void _setResamplingDetail(int first, int second, int third, int fourth, int fifth);

    private static native void _setScreensaver(int hour, int minutes);

    private static native void _setShuffle(boolean state);

    private static native void _setSongcastMode(boolean state);

    private static native void _setSourcebyIdx(int index);

    private static native void _setSourcebyType(String type);

    private static native void _setSpotifyEnable(boolean chk);

    private static native void _setSpotifyNormalization(boolean chk);

    private static native void _setStandby(boolean able);

    private static native void _setTidalConnectEnable(boolean enable);

    private static native void _setTidalToken(String type);

    private static native void _setTidalUserName(String type);

    private static native void _setTuneInDetails(String type);

    private static native void _setTuneInLoginAction();

    private static native void _setUSBSPDIFMode(boolean on);

    private static native void _setUltraSonicFilterDSDEnable(boolean state);

    private static native void _setVolControlDisable(int value);

    private static native void _setVolume(int value);

    private static native void _stop();

    private static native void _stopNetwork();

    private static native boolean _subscribeLinnService();

    private static native boolean _subscribeLuminServerService();

    private static native void _unselectMediaRenderer();

    private static native void _unselectMediaServer();

    private static native void _unsubscribeLinnService();

    private static native void _unsubscribeLuminServerService();

    private static native String _DIDLConvert(String data, String didl_header, int type);

    /**
     * Same paging pair as _searchServer; browseServer forwards the caller's index and total
     * directly.
     */
    private static native MediaObject[]
    _browseServer(DeviceData serverRef, String objectID, int index, int total);

    private static native int _SearchTotalMatch(String search, String type);

    private static native int _TotalMatch(DeviceData serverRef, String objectID);

    /**
     * Clears the native side first and then drops the Java reference, so the next getInstance runs
     * _init again. Objects that callers already hold keep their stored handle value, because the
     * final field is never reset.
     */
    public static void releaseInstance() {
        _clearInstance();
        instance = null;
    }

    public long getHandle() {
        return this.handle;
    }

    /**
     * Passes this object's handle and returns the native long result unchanged.
     */
    public long discoverDevices() {
        return _doDiscovery(this.handle);
    }

    public DeviceData[] getRendererList() {
        return _getRendererList();
    }

    public DeviceData getCurrentRenderer() {
        return _getCurrentRenderer();
    }

    /**
     * Selects a renderer by UUID only when it differs from the current one. For example, with
     * current UUID "a1" and argument "a1" the native call is skipped; with no current renderer, or
     * with current "a1" and argument "b2", _setCurrentRenderer runs. A null argument with a
     * renderer selected also reaches the native call, because equals(null) returns false.
     */
    public void setCurrentRenderer(String paramString) {
        DeviceData localDeviceData = getCurrentRenderer();
        if (localDeviceData == null || !localDeviceData.getUUID().equals(paramString)) {
            _setCurrentRenderer(paramString);
        }
    }

    public boolean isRendererSelected() {
        return _rendererSelected();
    }

    /**
     * Null and empty UUIDs are dropped here, so _removeRenderer only ever receives a non-empty
     * string.
     */
    public void removeRenderer(String paramString) {
        if (paramString != null && !paramString.isEmpty()) {
            _removeRenderer(paramString);
        }
    }

    /**
     * Returns early when no renderer is selected, so _unselectMediaRenderer is reached only while
     * one is.
     */
    public void unselectMediaRenderer() {
        if (getCurrentRenderer() == null) {
            return;
        }
        _unselectMediaRenderer();
    }

    /**
     * The device refresh is skipped silently when no renderer is selected; the caller gets no
     * signal either way.
     */
    public void refreshDevice() {
        if (getCurrentRenderer() != null) {
            _refreshDevice();
        }
    }

    /**
     * Returns false both when no renderer is selected and when the native subscription returns
     * false, so callers can't tell the two cases apart from the result.
     */
    public boolean subscribeLinnService() {
        if (getCurrentRenderer() != null) {
            return _subscribeLinnService();
        }
        return false;
    }

    /**
     * Mirrors subscribeLinnService: the native unsubscribe is reached only while a renderer is
     * selected.
     */
    public void unsubscribeLinnService() {
        if (getCurrentRenderer() != null) {
            _unsubscribeLinnService();
        }
    }

    /**
     * These device-type and feature queries forward to native code without checking for a selected
     * renderer or server and return its boolean unchanged.
     */
    public boolean isLinnSupport() {
        return _isLinnSupport();
    }

    public boolean isLuminserver() {
        return _isLuminserver();
    }

    public boolean isLuminAmp() {
        return _isLuminAmp();
    }

    public boolean isLuminDAC() {
        return _isLuminDAC();
    }

    public boolean isLuminD3() {
        return _isLuminD3();
    }

    public boolean isLuminX1() {
        return _isLuminX1();
    }

    public boolean isServerNetworkLEDSupport() {
        return _isServerNetworkLEDSupport();
    }

    public boolean isServerFPBrightnessSupport() {
        return _isServerFPBrightnessSupport();
    }

    public boolean isServerRescanSupport() {
        return _isServerRescanSupport();
    }

    public boolean isServerSMBSupport() {
        return _isServerSMBSupport();
    }

    public boolean isUsFilterSupport1() {
        return _isUSFilterSupport1();
    }

    public DeviceData[] getServerList() {
        return _getServerList();
    }

    public DeviceData getCurrentServer() {
        return _getCurrentServer();
    }

    /**
     * Uses the same compare-before-set rule as setCurrentRenderer, applied to the media server.
     * The native call is skipped only when a server is selected and its UUID equals the argument;
     * a null argument with a server selected still reaches _setCurrentServer.
     */
    public void setCurrentServer(String paramString) {
        DeviceData localDeviceData = getCurrentServer();
        if (localDeviceData == null || !localDeviceData.getUUID().equals(paramString)) {
            _setCurrentServer(paramString);
        }
    }

    /**
     * Null and empty UUIDs return before reaching native code, matching the check in
     * removeRenderer.
     */
    public void removeServer(String paramString) {
        if (paramString == null || paramString.isEmpty()) {
            return;
        }
        _removeServer(paramString);
    }

    /**
     * Returns early without a selected server, so _unselectMediaServer is reached only while one
     * is selected.
     */
    public void unselectMediaServer() {
        if (getCurrentServer() == null) {
            return;
        }
        _unselectMediaServer();
    }

    /**
     * Answers 0 when no server is selected, which is the same value an empty container would give.
     * A result of 0 therefore doesn't show that a server is present.
     */
    public int totalMatch(String objectID) {
        DeviceData serverRef = getCurrentServer();
        if (serverRef != null) {
            return _TotalMatch(serverRef, objectID);
        }
        return 0;
    }

    /**
     * Fetches the current server once and passes that DeviceData to native code, so the guard and
     * the browse refer to the same server object. The objectID and the index/total paging window
     * go through unchanged. Null is returned both when no server is selected and when native code
     * returns null.
     */
    public MediaObject[] browseServer(String objectID, int index, int total) {
        DeviceData serverRef = getCurrentServer();
        if (serverRef != null) {
            MediaObject[] mediaList = _browseServer(serverRef, objectID, index, total);
            if (mediaList == null) {
                return null;
            }
            for (int i = 0; i < mediaList.length; i++) {}
            return mediaList;
        }
        return null;
    }

    /**
     * Works like browseServer but adds the query string q. This method builds no array of its own,
     * so a non-null result is always the array native code returned.
     */
    public MediaObject[] searchServer(String objectID, String q, int index, int total) {
        DeviceData serverRef = getCurrentServer();
        if (serverRef != null) {
            MediaObject[] mediaList = _searchServer(serverRef, objectID, q, index, total);
            if (mediaList == null) {
                return null;
            }

            return mediaList;
        }
        return null;
    }

    /**
     * No server check is made here. The ipAddress value is forwarded in the native search position
     * and q in the type position.
     */
    public int searchTotalMatch(String ipAddress, String q) {
        return _SearchTotalMatch(ipAddress, q);
    }

    /**
     * Uses the same forwarding pattern as searchTotalMatch: ip fills the search slot and q fills
     * the type slot, and the native boolean is returned as is.
     */
    public boolean searchUpnpDevice(String ip, String q) {
        return _searchUPNPDevice(ip, q);
    }

    /**
     * Arguments are forwarded by position: didlHeader fills the native data parameter, mediaList
     * fills didl_header, and offset fills type.
     */
    public String convertDidl(String didlHeader, String mediaList, int offset) {
        return _DIDLConvert(didlHeader, mediaList, offset);
    }

    /**
     * Returns null when no server is selected, before _getSearchCap is ever reached.
     */
    public String getSearchCap() {
        if (getCurrentServer() == null) {
            return null;
        }
        return _getSearchCap();
    }

    /**
     * This method and the next two server queries forward to native code without checking for a
     * selected server.
     */
    public String getServerDbHash() {
        return _getServerDBHash();
    }

    public int getServerDbVersion() {
        return _getServerDBVersion();
    }

    public int getServerState() {
        return _getServerState();
    }

    /**
     * The position goes straight to native code; this method checks neither the renderer nor the
     * bounds.
     */
    public MediaObject getPlaylistItem(int index) {
        return _getPlaylistItem(index);
    }

    /**
     * No renderer check, like the read in openMediaAfterCurrent.
     */
    public int getPlaylistCount() {
        return _getPlaylistCount();
    }

    /**
     * Returns null in two cases: no renderer is selected, or native code returns a null array.
     * Otherwise the whole raw array goes to the SourceRef constructor.
     */
    public SourceRef getSelectedSourceRef() {
        if (getCurrentRenderer() == null) {
            return null;
        }

        String[] raw = _getSelectedSourceType();
        if (raw == null) {
            return null;
        }

        return new SourceRef(raw);
    }

    /**
     * Returns -1 when no renderer is selected; otherwise the native id is returned unchanged.
     */
    public int getCurrentRadioId() {
        if (getCurrentRenderer() == null) {
            return -1;
        }

        return _getCurrentRadioID();
    }

    /**
     * Returns null when no renderer is selected or when native code returns no fields. Otherwise
     * the raw array becomes a RadioChannel.
     */
    public RadioChannel getRadioChannel(int index) {
        if (getCurrentRenderer() == null) {
            return null;
        }
        String[] raw = _getChannelInRadio(index);
        if (raw == null) {
            return null;
        }
        return new RadioChannel(raw);
    }

    /**
     * Has no renderer check, unlike getCurrentRadioId and getRadioChannel just above.
     */
    public int[] getCurrentRadioList() {
        return _getCurrentRadioList();
    }

    /**
     * The channel change is skipped silently when no renderer is selected.
     */
    public void radioChannelChange(int index) {
        if (getCurrentRenderer() == null) {
            return;
        }
        _radiochangeChannel(index);
    }

    /**
     * Reads the source index with no renderer check, while both setters below require a selected
     * renderer.
     */
    public int getSourceIdx() {
        return _getSourceIdx();
    }

    public void setSourceByIndex(int index) {
        if (getCurrentRenderer() != null) {
            _setSourcebyIdx(index);
        }
    }

    public void setSourceByType(String type) {
        if (getCurrentRenderer() != null) {
            _setSourcebyType(type);
        }
    }

    /**
     * Builds one SourceRef per source from a flat array that holds three strings per source. For
     * example, a count of 2 needs at least 6 elements: source 0 uses elements 0, 1 and 2, source 1
     * uses 3, 4 and 5, and anything from index 6 on is ignored. Null, not an empty array, is
     * returned when no renderer is selected, the count is zero or negative, or the array is null
     * or too short.
     */
    public SourceRef[] getSourceRefs() {
        if (getCurrentRenderer() == null) {
            return null;
        }

        int count = _getSourceCount();
        if (count <= 0) {
            return null;
        }

        String[] allRaw = _getSourceMap();
        // This length test keeps the loop's highest index, count * 3 - 1, inside the array; with
        // count 2 and only 5 elements, the method returns null.
        if (allRaw == null || allRaw.length < count * 3) {
            return null;
        }

        SourceRef[] list = new SourceRef[count];
        for (int i = 0; i < count; i++) {
            list[i] = new SourceRef(allRaw[i * 3], allRaw[i * 3 + 1], allRaw[i * 3 + 2]);
        }
        return list;
    }

    /**
     * Label writes are skipped when no renderer is selected; the input number and label go through
     * unchanged.
     */
    public void setInputLabel(int input, String label) {
        if (getCurrentRenderer() == null) {
            return;
        }
        _setInputLabel(input, label);
    }

    /**
     * The receiver and sender actions here call native code without checking for a selected
     * renderer.
     */
    public void receiverPlay() {
        _receiver_PlayActions();
    }

    public void receiverSetSender(String sender, String data) {
        _receiver_SetSenderActions(sender, data);
    }

    public void senderMetadata() {
        _sender_MetadataActions();
    }

    /**
     * The disable value is an int and is passed on unchanged; nothing limits its range here.
     */
    public void setVolControlDisable(int disable) {
        if (getCurrentRenderer() != null) {
            _setVolControlDisable(disable);
        }
    }

    /**
     * Returns nothing to the caller and does nothing at all when no renderer is selected.
     */
    public void getVolControlDisable() {
        if (getCurrentRenderer() != null) {
            _getVolControlDisable();
        }
    }

    /**
     * Shuffle and repeat writes share the renderer guard and are dropped without notice when none
     * is selected.
     */
    public void setShuffle(boolean state) {
        if (getCurrentRenderer() != null) {
            _setShuffle(state);
        }
    }

    public void setRepeat(boolean state) {
        if (getCurrentRenderer() != null) {
            _setRepeat(state);
        }
    }

    /**
     * The transport controls play, pause, next, previous and stop share the same guard. Each one
     * is a silent no-op when no renderer is selected.
     */
    public void play() {
        if (getCurrentRenderer() != null) {
            _play();
        }
    }

    public void pause() {
        if (getCurrentRenderer() != null) {
            _pause();
        }
    }

    public void next() {
        if (getCurrentRenderer() != null) {
            _next();
        }
    }

    public void previous() {
        if (getCurrentRenderer() != null) {
            _previous();
        }
    }

    public void stop() {
        if (getCurrentRenderer() != null) {
            _stop();
        }
    }

    /**
     * The time request is reached only while a renderer is selected.
     */
    public void getTime() {
        if (getCurrentRenderer() == null) {
            return;
        }
        _getTimeAction();
    }

    /**
     * The media and position requests are answered through the device's events, like the other
     * void getters here.
     */
    public void getMediaInfo() {
        if (getCurrentRenderer() == null) {
            return;
        }
        _getMediaInfo();
    }

    public void getPosInfo() {
        if (getCurrentRenderer() == null) {
            return;
        }
        _getPosInfo();
    }

    /**
     * The id-array request is guarded like the media and position requests above.
     */
    public void getIDArray() {
        if (getCurrentRenderer() == null) {
            return;
        }
        _getIDArrayAction();
    }

    /**
     * Returns 0 when no renderer is selected; otherwise the native value is returned unchanged.
     */
    public int getTrackMax() {
        if (getCurrentRenderer() == null) {
            return 0;
        }

        return _getTrackMax();
    }

    /**
     * The standby flag is forwarded only while a renderer is selected.
     */
    public void setStandby(boolean on) {
        if (getCurrentRenderer() != null) {
            _setStandby(on);
        }
    }

    /**
     * Reads the current song id and uses it as the position for _getPlaylistItem, not for
     * _getPlaylistItemByIdx. A negative id such as -1 yields null, and no renderer check is made.
     */
    public MediaObject getCurrentPlaylistItem() {
        int index = _getCurrentSongId();
        if (index < 0) {
            return null;
        }
        return _getPlaylistItem(index);
    }

    /**
     * Returns the same _getCurrentSongId value that getCurrentPlaylistItem uses as its position.
     * That is a different native call from the one behind getCurrentSongIndex.
     */
    public int getCurrentTrackIdx() {
        return _getCurrentSongId();
    }


    /**
     * openMediaAfterCurrent adds one to this value to get its insertion index.
     */
    public int getCurrentSongIndex() {
        return _getCurrentSongIndex();
    }

    /**
     * Returns 0 when no renderer is selected, before the native version query is reached.
     */
    public int getMagicAudioVersion() {
        if (getCurrentRenderer() == null) {
            return 0;
        }
        return _getMagicAudioVersion();
    }

    /**
     * Lists devices without checking for a selected renderer.
     */
    public DeviceData[] getMagicAudioRendererList() {
        return _getMagicAudioRendererList();
    }

    /**
     * Accepts any UUID, not only the current renderer's, and makes no renderer check.
     */
    public String getProductRoom(String uuid) {
        return _getProductRoom(uuid);
    }

    public void setProductRoom(String productName) {
        if (getCurrentRenderer() != null) {
            _setProductRoom(productName);
        }
    }

    /**
     * Returns null when no renderer is selected; otherwise returns the native string.
     */
    public String getCurrentProductRoom() {
        if (getCurrentRenderer() != null) {
            return _getCurrentProductRoom();
        }
        return null;
    }


    /**
     * The enable value is an int rather than a boolean and is forwarded unchanged.
     */
    public void setDigitalAudioEnable(int enable) {
        if (getCurrentRenderer() != null) {
            _setDigitalAudioEnable(enable);
        }
    }

    public void getDigitalAudioEnable() {
        if (getCurrentRenderer() != null) {
            _getDigitalAudioEnable();
        }
    }


    /**
     * The brightness and mode getters and setters below share the renderer guard. Their int values
     * are forwarded without range checks.
     */
    public void getFPBrightness() {
        if (getCurrentRenderer() != null) {
            _getFPBrightness();
        }
    }

    public void setFPBrightness(int brightness) {
        if (getCurrentRenderer() != null) {
            _setFPBrightness(brightness);
        }
    }

    public void getFPMode() {
        if (getCurrentRenderer() != null) {
            _getFPMode();
        }
    }

    public void setFPMode(int FPMode) {
        if (getCurrentRenderer() != null) {
            _setFPMode(FPMode);
        }
    }


    /**
     * The LED setter and getter do nothing without a selected renderer.
     */
    public void setNetworkLED(boolean enable) {
        if (getCurrentRenderer() != null) {
            _setNetworkLED(enable);
        }
    }

    public void getNetworkLED() {
        if (getCurrentRenderer() != null) {
            _getNetworkLED();
        }
    }


    /**
     * The mute, volume and maximum-volume accessors below are all renderer-guarded. The int passed
     * to the volume setters goes through as given.
     */
    public void getMute() {
        if (getCurrentRenderer() != null) {
            _getMute();
        }
    }

    public void setMute(boolean enable) {
        if (getCurrentRenderer() != null) {
            _setMute(enable);
        }
    }


    public void getVolume() {
        if (getCurrentRenderer() != null) {
            _getVolume();
        }
    }

    public void setVolume(int enable) {
        if (getCurrentRenderer() != null) {
            _setVolume(enable);
        }
    }

    public void getMaxVolume() {
        if (getCurrentRenderer() != null) {
            _getMaxVolume();
        }
    }

    public void setMaxVolume(int enable) {
        if (getCurrentRenderer() != null) {
            _setMaxVolume(enable);
        }
    }

    /**
     * The DNS setting accessors follow the same renderer guard.
     */
    public void getPublicDNS() {
        if (getCurrentRenderer() != null) {
            _getPublicDNS();
        }
    }

    public void setPublicDNS(boolean enable) {
        if (getCurrentRenderer() != null) {
            _setPublicDNS(enable);
        }
    }


    public void getRAATEnable() {
        if (getCurrentRenderer() != null) {
            _getRAATEnable();
        }
    }

    public void setRAATEnable(boolean enable) {
        if (getCurrentRenderer() != null) {
            _setRAATEnable(enable);
        }
    }


    /**
     * The output enable read and write take an output number and skip the renderer check that the
     * surrounding settings use.
     */
    public void getOutputEnable(int num) {
        _getOutputEnable(num);
    }

    public void setOutputEnable(int num, boolean enable) {
        _setOutputEnable(num, enable);
    }


    /**
     * The streaming-service enable and normalization flags below are renderer-guarded
     * pass-throughs.
     */
    public void getSpotifyEnable() {
        if (getCurrentRenderer() != null) {
            _getSpotifyEnable();
        }
    }

    public void setSpotifyEnable(boolean enable) {
        if (getCurrentRenderer() != null) {
            _setSpotifyEnable(enable);
        }
    }


    public void getSpotifyNormalization() {
        if (getCurrentRenderer() != null) {
            _getSpotifyNormalization();
        }
    }

    public void setSpotifyNormalization(boolean enable) {
        if (getCurrentRenderer() != null) {
            _setSpotifyNormalization(enable);
        }
    }


    public void getTidalConnectEnable() {
        if (getCurrentRenderer() != null) {
            _getTidalConnectEnable();
        }
    }

    public void setTidalConnectEnable(boolean enable) {
        if (getCurrentRenderer() != null) {
            _setTidalConnectEnable(enable);
        }
    }


    /**
     * The Tidal and Veltabex account accessors below call the native layer without any renderer
     * check.
     */
    public String getTidalToken() {
        return _getTidalToken();
    }

    public void setTidalToken(String type) {
        _setTidalToken(type);
    }

    public String getTidalUserName() {
        return _getTidalUserName();
    }

    public void setTidalUserName(String type) {
        _setTidalUserName(type);
    }

    public String getTidalCountryCode() {
        return _getTidalCountryCode();
    }

    public String getVeltabexAppId() {
        return _getVeltabexAppID();
    }

    public String getVeltabexToken() {
        return _getVeltabexToken();
    }

    public String getVeltabexUserName() {
        return _getVeltabexUserName();
    }

    /**
     * The list, sender and metadata getters here forward without a renderer check, while the mode
     * getter and setter below are guarded.
     */
    public DeviceData[] getSongcastList() {
        return _getSongcastList();
    }

    public String getSongcastSender() {
        return _getSongcastSender();
    }

    public String getSongcastMeta(String type) {
        return _getSongcastMeta(type);
    }

    public void getSongcastMode() {
        if (getCurrentRenderer() != null) {
            _getSongcastMode();
        }
    }

    public void setSongcastMode(boolean type) {
        if (getCurrentRenderer() != null) {
            _setSongcastMode(type);
        }
    }

    /**
     * The clock-source accessors pass a String type through unchanged, and only while a renderer
     * is selected.
     */
    public void getPlaybackClockSource() {
        if (getCurrentRenderer() != null) {
            _getPlaybackClockSource();
        }
    }

    public void setPlaybackClockSource(String type) {
        if (getCurrentRenderer() != null) {
            _setPlaybackClockSource(type);
        }
    }

    public void setExternalClockEnable(boolean type) {
        if (getCurrentRenderer() != null) {
            _setExternalClockEnable(type);
        }
    }

    /**
     * The hour and minute values are forwarded as two separate ints; nothing here checks their
     * ranges.
     */
    public void setScreensaver(int hour, int minitues) {
        if (getCurrentRenderer() != null) {
            _setScreensaver(hour, minitues);
        }
    }

    public void getScreensaver() {
        if (getCurrentRenderer() != null) {
            _getScreensaver();
        }
    }

    /**
     * The code, user-info and enable requests below reach native code only while a renderer is
     * selected.
     */
    public void getPlexCode() {
        if (getCurrentRenderer() != null) {
            _getPlexCode();
        }
    }

    public void getPlexUserInfo() {
        if (getCurrentRenderer() != null) {
            _getPlexUserInfo();
        }
    }

    public void getPlexEnable() {
        if (getCurrentRenderer() != null) {
            _getPlexEnable();
        }
    }

    public void setPlexEnable(boolean type) {
        if (getCurrentRenderer() != null) {
            _setPlexEnable(type);
        }
    }

    public void getUltraSonicFilterDsdEnable() {
        if (getCurrentRenderer() != null) {
            _getUltraSonicFilterDSDEnable();
        }
    }

    public void setUltraSonicFilterDsdEnable(boolean type) {
        if (getCurrentRenderer() != null) {
            _setUltraSonicFilterDSDEnable(type);
        }
    }

    public void getResampling() {
        if (getCurrentRenderer() != null) {
            _getResampling();
        }
    }

    public void setResampling(int type) {
        if (getCurrentRenderer() != null) {
            _setResampling(type);
        }
    }

    /**
     * The getter takes four ints and the setter takes five; both forward them in order only while
     * a renderer is selected.
     */
    public void getResamplingDetail(int first, int second, int third, int fourth) {
        if (getCurrentRenderer() != null) {
            _getResamplingDetail(first, second, third, fourth);
        }
    }

    public void setResamplingDetail(int first, int second, int third, int fourth, int fifth) {
        if (getCurrentRenderer() != null) {
            _setResamplingDetail(first, second, third, fourth, fifth);
        }
    }

    public void setUsbSpdifMode(boolean on) {
        if (getCurrentRenderer() != null) {
            _setUSBSPDIFMode(on);
        }
    }

    public void getUsbSpdifMode() {
        if (getCurrentRenderer() != null) {
            _getUSBSPDIFMode();
        }
    }

    /**
     * Forwards the seven values in order and only while a renderer is selected; none of them is
     * checked or changed here.
     */
    public void setOauth(String accessToken, String refreshToken, String customerId, String countryCode,
                         String expiredAfter, int mask, String logIn) {
        if (getCurrentRenderer() != null) {
            _setOauth(accessToken, refreshToken, customerId, countryCode, expiredAfter, mask, logIn);
        }
    }

    public void getOutputClockSource() {
        if (getCurrentRenderer() != null) {
            _getOutputClockSource();
        }
    }

    public void setOutputClockSource(String type) {
        if (getCurrentRenderer() != null) {
            _setOutputClockSource(type);
        }
    }

    public void getDeemphasis() {
        if (getCurrentRenderer() != null) {
            _getDeemphasis();
        }
    }

    public void setDeemphasis(boolean state) {
        if (getCurrentRenderer() != null) {
            _setDeemphasis(state);
        }
    }

    public void getInvertPhaseEnable() {
        if (getCurrentRenderer() != null) {
            _getInvertPhaseEnable();
        }
    }

    public void setInvertPhaseEnable(boolean state) {
        if (getCurrentRenderer() != null) {
            _setInvertPhaseEnable(state);
        }
    }

    public void getLeedhVolumeEnable() {
        if (getCurrentRenderer() != null) {
            _getLeedhVolumeEnable();
        }
    }

    public void setLeedhVolumeEnable(boolean state) {
        if (getCurrentRenderer() != null) {
            _setLeedhVolumeEnable(state);
        }
    }

    public void setMagicPlayEnable(boolean state) {
        if (getCurrentRenderer() != null) {
            _setMagicPlayEnable(state);
        }
    }

    public void getMagicPlayEnable() {
        if (getCurrentRenderer() != null) {
            _getMagicPlayEnable();
        }
    }

    /**
     * The level argument is forwarded unchanged when a renderer is selected.
     */
    public void getAboutString(int onelevel) {
        if (getCurrentRenderer() != null) {
            _getAboutString(onelevel);
        }
    }


    public void getDefaultRadioEnable() {
        if (getCurrentRenderer() != null) {
            _getDefaultRadioEnable();
        }
    }

    public void setDefaultRadioEnable(boolean enable) {
        if (getCurrentRenderer() != null) {
            _setDefaultRadioEnable(enable);
        }
    }

    /**
     * The mode and conversion settings below take ints and share the renderer guard.
     */
    public void getMQAMode() {
        if (getCurrentRenderer() != null) {
            _getMQAMode();
        }
    }

    public void setMQAMode(int type) {
        if (getCurrentRenderer() != null) {
            _setMQAMode(type);
        }
    }

    public void getDsd2Pcm() {
        if (getCurrentRenderer() != null) {
            _getDsd2Pcm();
        }
    }

    public void setDsd2Pcm(int type) {
        if (getCurrentRenderer() != null) {
            _setDsd2Pcm(type);
        }
    }


    /**
     * The capability queries below forward without a renderer check and return the native boolean
     * unchanged.
     */
    public boolean isRadioSupported() {
        return _isRadioSupported();
    }

    public boolean isDefaultRadioSupport() {
        return _isDefaultRadioSupport();
    }

    public boolean isInputLabelSupport() {
        return _isInputLabelSupport();
    }

    public boolean isRAATSupport() {
        return _isRAATSupport();
    }

    public boolean isSongcastSupport() {
        return _isSongcastSupport();
    }

    public boolean isExternalClockSupport() {
        return _isExternalClockSupport();
    }

    public boolean isAnalogBalanceSupport() {
        return _isAnalogBalanceSupport();
    }

    public boolean isSpotifySupport() {
        return _isSpotifySupport();
    }

    public boolean isTidalConnectSupport() {
        return _isTidalConnectSupport();
    }

    public boolean isTidalSupport() {
        return _isTidalSupported();
    }

    public boolean isVeltabexSupport() {
        return _isVeltabexSupported();
    }

    public boolean isPlexSupport() {
        return _isPlexSupport();
    }

    public boolean isMQASupport() {
        return _isMQASupport();
    }

    public boolean isMagicAudioSupport() {
        return _isMagicAudioSupported();
    }

    public boolean isLeedhVolumeSupport() {
        return _isLeedhVolumeSupport();
    }

    public boolean isLuminSupportDsd256() {
        return _isLuminSupportDSD256();
    }

    public boolean isTidalEnabled() {
        return _isTidalEnabled();
    }

    public boolean isUsingTidalOAuth() {
        return _isUsingTidalOAuth();
    }

    public boolean isLEDControl() {
        return _isLEDControl();
    }


    public boolean isVolumeControlSupport() {
        return _isVolumeControlSupport();
    }

    public boolean isVeltabexEnabled() {
        return _isVeltabexEnabled();
    }

    /**
     * The absolute seek position in seconds is forwarded only while a renderer is selected.
     */
    public void seekSecondAbsolute(int time) {
        if (getCurrentRenderer() != null) {
            _seekSecondAbsolute(time);
        }
    }

    /**
     * The analog output level and balance accessors below share the renderer guard and forward
     * their int values unchanged.
     */
    public void setAnalogOutputLevel(int type) {
        if (getCurrentRenderer() != null) {
            _setAnalogOutputLevel(type);
        }
    }

    public void getAnalogOutputLevel() {
        if (getCurrentRenderer() != null) {
            _getAnalogOutputLevel();
        }
    }

    public void setAnalogBalance(int value) {
        if (getCurrentRenderer() != null) {
            _setAnalogBalance(value);
        }
    }

    public void getAnalogBalance() {
        if (getCurrentRenderer() != null) {
            _getAnalogBalance();
        }
    }

    /**
     * A true result means only that a renderer was selected and the native call was made. The
     * native call returns nothing, so this method can't report whether the removal succeeded.
     */
    public boolean removeMedia(int index) {
        if (getCurrentRenderer() == null) {
            return false;
        }
        _removeMedia(index);
        return true;
    }

    /**
     * Has the same return rule as removeMedia; the index array goes to native code as given.
     */
    public boolean removeMediaInBatch(int[] medias) {
        if (getCurrentRenderer() == null) {
            return false;
        }
        _removeMediaInBatch(medias);
        return true;
    }

    public void removeAllMusics() {
        if (getCurrentRenderer() == null) {
            return;
        }
        _removeAllMusics();
    }

    /**
     * The id goes to the native fromIndex parameter and afterId goes to toIndex.
     */
    public void moveMedia(int id, int afterId) {
        if (getCurrentRenderer() == null) {
            return;
        }
        _moveMedia(id, afterId);
    }

    /**
     * Requires two conditions: a selected renderer and a true result from _isMagicAudioSupported.
     * If either one fails, the method returns silently.
     */
    public void setTuneInLogin() {
        if (getCurrentRenderer() == null) {
            return;
        }

        boolean support = _isMagicAudioSupported();
        if (!support) {
            return;
        }

        _setTuneInLoginAction();
    }

    /**
     * Reads the id with no renderer check.
     */
    public String getTuneInId() {
        return _getTuneInID();
    }

    /**
     * The id string is forwarded as one value only while a renderer is selected.
     */
    public void seekId(String idList) {
        if (getCurrentRenderer() != null) {
            _seekId(idList);
        }
    }

    /**
     * Returns the native array without any renderer check.
     */
    public int[] getCurrentPlaylist() {
        return _getCurrentPlaylist();
    }

    public void setTuneInDetails(String PartnerID) {
        if (getCurrentRenderer() == null) {
            return;
        }
        _setTuneInDetails(PartnerID);
    }

    /**
     * Passes index -1 and autoPlay false, so openMediaResolved reads the playlist count to choose
     * its insertion point.
     */
    public boolean openMedia(String[] medias) {
        return openMediaResolved(medias, -1, false);
    }

    /**
     * Identical to openMedia except that true goes to the autoPlay parameter.
     */
    public boolean openMediaAndPlay(String[] medias) {
        return openMediaResolved(medias, -1, true);
    }

    /**
     * Calls the batch native directly with the caller's index. It puts true in the third argument
     * and isAudio in the fourth, notify, slot. It returns false without a renderer, and unlike
     * openMediaResolved it has no null check on medias.
     */
    public boolean openMediaAt(String[] medias, int index, boolean isAudio) {
        if (getCurrentRenderer() == null) {
            return false;
        }
        _openMediaInBatch(medias, index, true, isAudio);
        return true;
    }

    /**
     * For example, a count of 0 delegates to openMedia. With a count of 7 and a current song index
     * of 2, index becomes 3 and goes to openMediaResolved; because 3 is not -1, that method takes
     * its branch that reads the current song id. The count read here is not renderer-gated;
     * openMediaResolved makes the renderer check.
     */
    public boolean openMediaAfterCurrent(String[] medias) {
        int count = _getPlaylistCount();
        if (count == 0) {
            return openMedia(medias);
        }

        int index = getCurrentSongIndex() + 1;
        return openMediaResolved(medias, index, false);
    }

    /**
     * Among the server firmware actions shown, only the protocol request checks for a selected
     * server; the others forward directly.
     */
    public void luminServerFirmwareCheckNew(int type) {
        _luminServer_FirmwareCheckNew(type);
    }

    public void luminServerFirmwareDownload(int type) {
        _luminServer_FirmwareDownload(type);
    }

    public void luminServerFirmwareDownloadUpgrade(int type) {
        _luminServer_FirmwareDownloadUpgrade(type);
    }

    public void luminServerFirmwareFactoryReset(int type) {
        _luminServer_FirmwareFactoryReset(type);
    }

    public void luminServerFirmwareGetCurrent(int type) {
        _luminServer_FirmwareGetCurrent(type);
    }

    public void luminServerFirmwareProgress(int type) {
        _luminServer_FirmwareProgress(type);
    }

    /**
     * This request is gated on a selected server rather than on a renderer.
     */
    public void luminServerFirmwareProtocol(int type) {
        if (getCurrentServer() != null) {
            _luminServer_FirmwareProtocol(type);
        }
    }

    public void luminServerFirmwareUpgrade(int type) {
        _luminServer_FirmwareUpgrade(type);
    }

    /**
     * The about-string request and the server settings below reach native code only while a server
     * is selected.
     */
    public void luminServerGetAboutString(int type) {
        if (getCurrentServer() != null) {
            _luminServer_GetAboutString(type);
        }
    }

    public void luminServerGetSmbEnable() {
        if (getCurrentServer() != null) {
            _luminServer_GetSMBEnableAction();
        }
    }

    public void luminServerGetFPBrightness() {
        if (getCurrentServer() != null) {
            _luminServer_GetFPBrightnessAction();
        }
    }

    public void luminServerGetServerName() {
        if (getCurrentServer() != null) {
            _luminServer_GetServerNameAction();
        }
    }

    public void luminServerGetNetworkLED() {
        if (getCurrentServer() != null) {
            _luminServer_GetNetworkLEDAction();
        }
    }

    public void luminServerGetServerState() {
        if (getCurrentServer() != null) {
            _luminServer_GetServerStateAction();
        }
    }

    public void luminServerRescan() {
        if (getCurrentServer() != null) {
            _luminServer_RescanAction();
        }
    }

    public void luminServerSetSmbEnable(boolean enable) {
        if (getCurrentServer() != null) {
            _luminServer_SetSMBEnableAction(enable);
        }
    }

    public void luminServerSetFPBrightness(int value) {
        if (getCurrentServer() != null) {
            _luminServer_SetFPBrightnessAction(value);
        }
    }

    public void luminServerSetServerName(String name) {
        if (getCurrentServer() != null) {
            _luminServer_SetServerNameAction(name);
        }
    }

    public void luminServerSetNetworkLED(boolean enable) {
        if (getCurrentServer() != null) {
            _luminServer_SetNetworkLEDAction(enable);
        }
    }

    /**
     * Among these firmware actions, only the protocol request has a guard, and that guard checks
     * the renderer rather than the server.
     */
    public void getMagicAudioFirmwareCheckNew(int type) {
        _magicAudio_FirmwareCheckNew(type);
    }

    public void getMagicAudioFirmwareDownload(int type) {
        _magicAudio_FirmwareDownload(type);
    }

    public void getMagicAudioFirmwareDownloadUpgrade(int type) {
        _magicAudio_FirmwareDownloadUpgrade(type);
    }

    public void getMagicAudioFirmwareFactoryReset(int type) {
        _magicAudio_FirmwareFactoryReset(type);
    }

    public void getMagicAudioFirmwareGetCurrent(int type) {
        _magicAudio_FirmwareGetCurrent(type);
    }

    public void getMagicAudioFirmwareLastCheckNew(int type) {
        _magicAudio_FirmwareLastCheckNew(type);
    }

    public void getMagicAudioFirmwareProgress(int type) {
        _magicAudio_FirmwareProgress(type);
    }

    public void getMagicAudioFirmwareProtocol(int type) {
        if (getCurrentRenderer() != null) {
            _magicAudio_FirmwareProtocol(type);
        }
    }

    public void getMagicAudioFirmwareUpgrade(int type) {
        _magicAudio_FirmwareUpgrade(type);
    }


    /**
     * Gated on a selected renderer, like subscribeLinnService. It returns false both without a
     * renderer and when the native call returns false.
     */
    public boolean subscribeLuminServerService() {
        if (getCurrentRenderer() != null) {
            return _subscribeLuminServerService();
        }
        return false;
    }

    public void unsubscribeLuminServerService() {
        if (getCurrentRenderer() != null) {
            _unsubscribeLuminServerService();
        }
    }

    /**
     * The enable, set, get and clear credential actions are skipped when no renderer is selected.
     */
    public void setCredentialEnabled(String serviceId, boolean isEnable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        _credentialSetEnabledAction(serviceId, isEnable);
    }

    /**
     * Returns the raw native bytes with no renderer check.
     */
    public byte[] getCredentialPublicKey() {
        return _credentialGetPublicKey();
    }

    /**
     * The service id, name and pwd arguments go to the native service, value and type parameters,
     * in that order.
     */
    public void setCredentialAccount(String serviceId, String name, String pwd) {
        if (getCurrentRenderer() == null) {
            return;
        }
        _credentialSetAction(serviceId, name, pwd);
    }

    public void getCredentialAccount(String serviceId) {
        if (getCurrentRenderer() == null) {
            return;
        }
        _credentialGetAction(serviceId);
    }

    public void clearCredentialAccount(String serviceId) {
        if (getCurrentRenderer() == null) {
            return;
        }
        _credentialClearAction(serviceId);
    }

    /**
     * Login and relogin call native code without a renderer check; relogin passes key in the type
     * position.
     */
    public void loginCredentialService(String serviceId) {
        _credentialServiceLogin(serviceId);
    }

    public void reloginCredentialService(String serviceId, String key) {
        _credentialServiceRelogin(serviceId, key);
    }

    /**
     * Returns false when no renderer is selected or medias is null; otherwise it makes one native
     * call and returns true whatever that call does.
     */
    public boolean openMediaResolved(String[] medias, int index, boolean autoPlay) {
        if (this.getCurrentRenderer() != null && medias != null) {
            // With index -1 the playlist count is read, for example 4; any other index forces
            // count to -1 without reading it.
            int count = index == -1 ? _getPlaylistCount() : -1;
            // A count of -1 makes afterId the current song id, for example 2; any other count,
            // such as 4, makes afterId -1. A native count of -1 with index -1 also leads to
            // reading the song id.
            int afterId = count == -1 ? _getCurrentSongId() : -1;
            // The third argument is fixed at true, and autoPlay fills the native notify slot.
            _openMediaInBatch(medias, afterId, true, autoPlay);
            return true;
        }
        return false;
    }
}
