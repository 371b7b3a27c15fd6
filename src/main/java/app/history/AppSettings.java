/*
 * Keeps the app's saved preferences and the observable state for the currently selected renderer
 * and media server, on top of the keyed stores provided by BaseSettings. App-wide options are
 * stored in the DEVICE_SETTING store or in an unnamed store. Per-server values go to a store named
 * by the server uuid, and per-renderer values go to RENDERER_STORE_PATH followed by the renderer
 * uuid. Most setters write the stored value and then post it to a MutableLiveData so observers
 * refresh. The per-renderer setters usually post only when the uuid matches the renderer chosen
 * through setRendererUUID. Cached fields mirror the current renderer and server so readers avoid
 * store access, and setRendererUUID and setServerUUID reset them whenever the selection changes.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drataro.upnpcontroller.data.EBrowseSort;

import app.data.AlbumSortField;
import app.data.Alignment;
import app.data.ArtistScope;
import app.data.AudioOutput;
import app.data.AutoMode;
import app.data.DisplayBrightness;
import app.data.ExpiringToken;
import app.data.FingerprintMode;
import app.data.IntPair;
import app.data.NowPlayingImage;
import app.data.PowerState;
import app.data.RetentionMode;
import app.data.SearchAction;
import app.data.SleepTimer;
import app.data.TapPlayMode;
import app.data.Theme;

import app.library.model.ContentRequest;
import app.library.model.MediaItem;
import app.library.model.VeltabexRequest;

import app.log.Logger;
import app.log.PackageUtils;

import app.remote.AudioProperties;
import app.remote.BitDepthSelection;
import app.remote.DeviceInfo;
import app.remote.DopMode;
import app.remote.FileType;
import app.remote.PlaybackState;
import app.remote.ProcessState;
import app.remote.SettingKey;
import app.remote.SourceKey;
import app.remote.SourceStatus;
import app.remote.SourceType;
import app.remote.ToggleMode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSettings extends BaseSettings
{
  public static final int ANALOGAUDIO_NORMAL = 0;
  public static final int ANALOGAUDIO_LOW = 1;

  public static final int FP_SAVER_NEVER = 0;
  public static final int FP_SAVER_15MIN = 1;
  public static final int FP_SAVER_1HR = 2;

  /**
   * These strings are the persisted key names. Renaming a value leaves any data already saved
   * under the old name unreachable, because every getter below reads by the exact string.
   */
  public static final String REMOTE_ENABLE = "REMOTE_SETTING_ENABLE" ;
  public static final String REMOTE_HOST = "REMOTE_SETTING_HOST" ;
  public static final String REMOTE_PORT = "REMOTE_SETTING_PORT" ;
  public static final String RENDERER_ID = "RENDERER_ID";
  public static final String RENDERER_NAME = "RENDERER_SETTING_NAME" ;
  public static final String RENDERER_POWER = "RENDERER_SETTING_POWER" ;
  public static final String RENDERER_MAX_VOL = "RENDERER_SETTING_MAX_VOLUME" ;
  public static final String RENDERER_SONGCAST = "RENDERER_SETTING_SONGCAST" ;
  public static final String RENDERER_VOL_CONTROL = "RENDERER_SETTING_VOL_CONTROL" ;
  public static final String RENDERER_UPGRADE = "RENDERER_SETTING_UPGRADE" ;
  public static final String RENDERER_TUNEIN_RADIO     = "RENDERER_SETTING_TUNEIN_RADIO" ;
  public static final String RENDERER_SPOTIFY = "RENDERER_SETTING_SPOTIFY_CONNECT";
  public static final String RENDERER_TIDAL_CONNECT = "RENDERER_SETTING_TIDAL_CONNECT";
  public static final String RENDERER_MAGICPLAY = "RENDERER_SETTING_MAGICPLAY" ;
  public static final String RENDERER_ANALOG_AUDIO = "RENDERER_SETTING_ANALOG_AUDIO" ;
  public static final String RENDERER_ANALOG_BALANCE = "RENDERER_SETTING_ANALOG_BALANCE" ;
  public static final String RENDERER_EXT_CLK = "RENDERER_SETTING_EXTERNAL_CLOCK" ;
  public static final String RENDERER_USFILTERDSD = "RENDERER_SETTING_USFILTERDSD" ;
  public static final String RENDERER_PLAYBACK_CLK_SOURCE = "RENDERER_SETTING_PLAYBACK_CLOCK_SOURCE" ;
  public static final String RENDERER_OUTPUT_CLK_SOURCE = "RENDERER_SETTING_OUTPUT_CLOCK_SOURCE" ;
  public static final String RENDERER_FP_DISPLAY = "RENDERER_SETTING_FP_DISPLAY" ;
  public static final String RENDERER_FP_SAVER = "RENDERER_SETTING_FP_SAVER" ;
  public static final String RENDERER_NETLED = "RENDERER_SETTING_NETWORK_LED" ;
  public static final String RENDERER_DIGITAL_OUT = "RENDERER_SETTING_DIGITAL_OUT" ;
  public static final String RENDERER_LEEDH_VOL = "RENDERER_SETTING_LEEDH_VOLUME" ;
  public static final String RENDERER_ROON = "RENDERER_SETTING_ROON_READY" ;
  public static final String RENDERER_OUTPUTENABLE_BNC = "RENDERER_SETTING_ENABLE_BNC" ;
  public static final String RENDERER_OUTPUTENABLE_OPTICAL = "RENDERER_SETTING_ENABLE_OPTICAL" ;
  public static final String RENDERER_OUTPUTENABLE_COAXIAL = "RENDERER_SETTING_ENABLE_COAXIAL" ;
  public static final String RENDERER_OUTPUTENABLE_AES = "RENDERER_SETTING_ENABLE_AES" ;
  public static final String RENDERER_FP_MODE = "RENDERER_SETTING_FP_MODE" ;
  public static final String RENDERER_SPOTIFY_NORMALIZATION = "RENDERER_SPOTIFY_NORMALIZATION" ;

  public static final String RENDERER_USB_SPDIF_MODE = "RENDERER_SETTING_USB_SPDIF_MODE" ;
  public static final String RENDERER_PLEX_ENABLE = "RENDERER_PLEX_ENABLE" ;
  public static final String RENDERER_PLEX_CODE = "RENDERER_PLEX_CODE" ;
  public static final String RENDERER_PLEX_USERNAME = "RENDERER_PLEX_USERNAME" ;
  public static final String RENDERER_PLEX_FRIENDLY_NAME = "RENDERER_PLEX_FRIENDLY_NAME" ;
  public static final String RENDERER_PLEX_EMAIL = "RENDERER_PLEX_EMAIL" ;
  public static final String RENDERER_DEFAULT_RADIO = "RENDERER_SETTING_DEFAULT_RADIO" ;
  public static final String RENDERER_PUBLIC_DNS = "RENDERER_PUBLIC_DNS" ;

  public static final String AUDIO_PROP_DE_EM = "AUDIO_PROPERTY_DEEMPHASIS";
  public static final String AUDIO_PROP_FORMAT_CONV = "AUDIO_PROPERTY_FORMAT_CONVERSION";
  public static final String AUDIO_PROP_INV_PH = "AUDIO_PROPERTY_INVERT_PHASE";
  public static final String AUDIO_PROP_MQA_AUTH = "AUDIO_PROPERTY_MQA_AUTHENTICITY";
  public static final String AUDIO_PROP_MQA_CID = "AUDIO_PROPERTY_MQA_CREATOR_ID";
  public static final String AUDIO_PROP_MQA_MODE = "AUDIO_PROPERTY_MQA_MODE";
  public static final String AUDIO_PROP_MQA_PROV = "AUDIO_PROPERTY_MQA_PROVENANCE";
  public static final String AUDIO_PROP_MQA_SAM_RATE = "AUDIO_PROPERTY_MQA_SAMPLE_RATE";
  public static final String AUDIO_PROP_OUT_BIT_DEP = "AUDIO_PROPERTY_OUTPUT_BIT_DEPTH";
  public static final String AUDIO_PROP_OUT_DE_EMP = "AUDIO_PROPERTY_OUTPUT_DE_EMPHASIS";
  public static final String AUDIO_PROP_OUT_INV_PH = "AUDIO_PROPERTY_OUTPUT_INVERT_PHASE";
  public static final String AUDIO_PROP_OUT_SAM_RATE = "AUDIO_PROPERTY_OUTPUT_SAMPLE_RATE";

  /**
   * Resampling keys come in three families: the unprefixed RESAMPLING_RATE set, the SPF set and
   * the USB set. resamplingDataKeyMap picks one family by input path, so a new rate needs a key in
   * each family and an entry in that map.
   */
  public static final String RESAMPLING_ENABLE = "RENDERER_RESAMPLING_ENABLE" ;
  public static final String RESAMPLING_DSDTOPCM    = "RENDERER_RESAMPLING_DSDTOPCM";
  public static final String RESAMPLING_DSD_FREQ    = "RENDERER_RESAMPLING_DSD_SAMPLING_FREQ" ;
  public static final String RESAMPLING_BIT_DEPTH    = "RENDERER_RESAMPLING_BIT_DEPTH" ;
  public static final String RESAMPLING_RATE_DSD_64  = "RENDERER_RESAMPLING_RATE_DSD64" ;
  public static final String RESAMPLING_RATE_DSD_128 = "RENDERER_RESAMPLING_RATE_DSD128" ;
  public static final String RESAMPLING_RATE_DSD_256 = "RENDERER_RESAMPLING_RATE_DSD256" ;
  public static final String RESAMPLING_RATE_DSD_512 = "RENDERER_RESAMPLING_RATE_DSD512" ;
  public static final String RESAMPLING_RATE_44K1    = "RENDERER_RESAMPLING_RATE_44K1" ;
  public static final String RESAMPLING_RATE_48K     = "RENDERER_RESAMPLING_RATE_48K" ;
  public static final String RESAMPLING_RATE_88K2    = "RENDERER_RESAMPLING_RATE_88K2" ;
  public static final String RESAMPLING_RATE_96K     = "RENDERER_RESAMPLING_RATE_96K" ;
  public static final String RESAMPLING_RATE_176K4   = "RENDERER_RESAMPLING_RATE_176K4" ;
  public static final String RESAMPLING_RATE_192K    = "RENDERER_RESAMPLING_RATE_192K" ;
  public static final String RESAMPLING_RATE_352K8   = "RENDERER_RESAMPLING_RATE_352K8" ;
  public static final String RESAMPLING_RATE_384K    = "RENDERER_RESAMPLING_RATE_384K" ;
  public static final String RESAMP_RATE_SPF_44K1    = "RENDERER_RESAMP_RATE_SPF_44K1" ;
  public static final String RESAMP_RATE_SPF_48K     = "RENDERER_RESAMP_RATE_SPF_48K" ;
  public static final String RESAMP_RATE_SPF_88K2    = "RENDERER_RESAMP_RATE_SPF_88K2" ;
  public static final String RESAMP_RATE_SPF_96K     = "RENDERER_RESAMP_RATE_SPF_96K" ;
  public static final String RESAMP_RATE_SPF_176K4   = "RENDERER_RESAMP_RATE_SPF_176K4" ;
  public static final String RESAMP_RATE_SPF_192K    = "RENDERER_RESAMP_RATE_SPF_192K" ;
  public static final String RESAMP_RATE_SPF_352K8   = "RENDERER_RESAMP_RATE_SPF_352K8" ;
  public static final String RESAMP_RATE_SPF_384K    = "RENDERER_RESAMP_RATE_SPF_384K" ;
  public static final String RESAMP_RATE_SPF_DSD_64  = "RENDERER_RESAMP_RATE_SPF_DSD_64" ;
  public static final String RESAMP_RATE_SPF_DSD_128  = "RENDERER_RESAMP_RATE_SPF_DSD_128" ;
  public static final String RESAMP_BIT_SPF_DEPTH    = "RENDERER_RESAMP_BIT_SPF_DEPTH" ;
  public static final String RESAMP_RATE_USB_DSD_64  = "RENDERER_RESAMP_RATE_USB_DSD_64" ;
  public static final String RESAMP_RATE_USB_DSD_128  = "RENDERER_RESAMP_RATE_USB_DSD_128" ;
  public static final String RESAMP_RATE_USB_DSD_256  = "RENDERER_RESAMP_RATE_USB_DSD_256" ;
  public static final String RESAMP_RATE_USB_DSD_512  = "RENDERER_RESAMP_RATE_USB_DSD_512" ;
  public static final String RESAMP_RATE_USB_44K1    = "RENDERER_RESAMP_RATE_USB_44K1" ;
  public static final String RESAMP_RATE_USB_48K     = "RENDERER_RESAMP_RATE_USB_48K" ;
  public static final String RESAMP_RATE_USB_88K2    = "RENDERER_RESAMP_RATE_USB_88K2" ;
  public static final String RESAMP_RATE_USB_96K     = "RENDERER_RESAMP_RATE_USB_96K" ;
  public static final String RESAMP_RATE_USB_176K4   = "RENDERER_RESAMP_RATE_USB_176K4" ;
  public static final String RESAMP_RATE_USB_192K    = "RENDERER_RESAMP_RATE_USB_192K" ;
  public static final String RESAMP_RATE_USB_352K8   = "RENDERER_RESAMP_RATE_USB_352K8" ;
  public static final String RESAMP_RATE_USB_384K    = "RENDERER_RESAMP_RATE_USB_384K" ;
  public static final String RESAMP_BIT_USB_DEPTH    = "RENDERER_RESAMP_BIT_USB_DEPTH" ;
  public static final String SERVER_INDEX_PATH = "server_index";
  public static final String OLD_SERVER_INDEX_PATH = "ServerIndex";
  public static final String RENDERER_STORE_PATH = "RendererStoreDataTag" ;
  public static final String LAST_SORT = "LAST_SORT_MODE";

  /**
   * Prefix of the per-server preference file names. loadAllSavedServerDevice recovers each uuid by
   * stripping this prefix from the file name, so the uuid must follow it directly with nothing in
   * between.
   */
  public static final String SERVER_STORE_PATH = "ServerStoreDataTag" ;
  public static final String LAST_SERVER = "LAST_SERVER_TAG";
  public static final String SERVER_INFO_PATH = "ServerInfoDataTag" ;
  public static final String SERVER_ICONURL = "SERVER_ICONURL_TAG";
  public static final String DEVICE_SETTING = "DeviceSettingTag" ;
  public static final String SERVER_ID = "SERVER_ID";
  public static final String SERVER_MODELNAME = "SERVER_MODEL_TAG";
  public static final String SERVER_NAME = "SERVER_NAME_TAG";
  public static final String SERVER_PIC_VER = "SERVER_PIC_VER_TAG";
  public static final String RENDERER_PIC_VER = "RENDERER_PIC_VER_TAG";
  public static final String PROTOCOL_VERSION = "RENDERER_FIRMWARE_PROTOCOL_VERSION";

  public static final String AlbumArtFolder = "AlbumArt";
  public static final String GRID_WIDTH_KEY = "Column_Width";
  public static final String LANG_KEY = "LANGUAGE_TAG";
  public static final String TABLET_UI = "TabletUI";

  public static final String FULLSCREEN_ALBUM_DISPLAY = "FULLSCREEN_ALBUM_DISPLAY";

  public static final String VELTABEX_TIMEZONE = "GMT+1";
  public static final String VELTABEX_ROOT_STRING_KEY = "VELTABEX_SERVICE_ROOT_STRING" ;
  public static final String VELTABEX_UPDATE_TIME_KEY = "VELTABEX_SERVICE_ROOT_STRING_UPDATE_TIME" ;
  /**
   * 1000*60*60*24 = 86,400,000 ms, which is 24 hours. The product still fits in int arithmetic
   * before it is widened to long, so the constant is exact.
   */
  private static final long VELTABEX_ROOT_STRING_VALID_TIME = 1000*60*60*24 ;

  public static final String TIDAL_ROOT_STRING_KEY = "TIDAL_SERVICE_ROOT_STRING" ;
  public static final String TIDAL_UPDATE_TIME_KEY = "TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME" ;
  private static final long TIDAL_ROOT_STRING_VALID_TIME = 1000*60*60*24 ;

  public static final String PLAYLIST_CONFIRM_CLEAR = "ConfirmClear" ;

  public static final String BROWSE_SWITCH_POS_KEY = "BROWSE_SWITCH_POS sort:" ;
  public static final String BROWSE_SWITCH_POS_SINGLE_KEY   = "(single)" ;
  public static final String BROWSE_SWITCH_POS_TRACK_KEY = "(track)" ;

  public static final String LUMIN_SOURCETYPE_NETAUX = "NetAux" ;
  public static final String LUMIN_SOURCETYPE_PLAYLIST = "Playlist" ;
  public static final String LUMIN_SOURCETYPE_QUEUE = "Queue";
  public static final String LUMIN_SOURCETYPE_RADIO = "Radio" ;
  public static final String LUMIN_SOURCETYPE_SPOTIFY = "Spotify" ;
  public static final String LUMIN_SOURCETYPE_SONGCAST = "Receiver" ;
  public static final String LUMIN_SOURCETYPE_UPNPAV   = "UpnpAv" ;

  public static final String LUMIN_SOURCETYPE_INPUT_ANALOG_RCA      = "Analog";
  public static final String LUMIN_SOURCETYPE_INPUT_ANALOG_BALANCE  = "Analog XLR";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_RCA     = "SPDIF";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_OPTICAL = "Toslink";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI    = "HDMI";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI1   = "HDMI 1";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI2   = "HDMI 2";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI3   = "HDMI 3";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI4   = "HDMI 4";
  public static final String LUMIN_SOURCETYPE_INPUT_HDMI_ARC        = "HDMI ARC";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_AES     = "AES";
  public static final String LUMIN_SOURCETYPE_INPUT_DIGITAL_USB     = "USB";

  /**
   * Fixed display order of the selectable inputs. It holds eleven names, starting with the ARC
   * input. The plain "HDMI" name defined above is not among them; only the numbered HDMI inputs
   * are.
   */
  public static final String[] LUMIN_SOURCETYPE_INPUT_LIST = new String[]
  {
    LUMIN_SOURCETYPE_INPUT_HDMI_ARC,
    LUMIN_SOURCETYPE_INPUT_DIGITAL_USB,
    LUMIN_SOURCETYPE_INPUT_DIGITAL_RCA,
    LUMIN_SOURCETYPE_INPUT_DIGITAL_OPTICAL,
    LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI1,
    LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI2,
    LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI3,
    LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI4,
    LUMIN_SOURCETYPE_INPUT_DIGITAL_AES,
    LUMIN_SOURCETYPE_INPUT_ANALOG_RCA,
    LUMIN_SOURCETYPE_INPUT_ANALOG_BALANCE
  } ;

  public static final String PLAYLIST_NUMBERING = "PlaylistNumbering";
  public static final String VELTABEX_SERVICE_ID = "veltabex.com";
  public static final String TIDAL_SERVICE_ID_V1 = "tidalhifi.com";
  public static final String TIDAL_SERVICE_ID_V2 = "tidal.oauth2";

  public static final String TIDAL_SIGNUP_WEB = "http://www.tidal.com";
  public static final String VELTABEX_SIGNUP_WEB = "http://www.veltabex.com/signup";
  private static final String RELEASE_NOTE_URL = "http://www.vendor.example/firmware-notes.html";
  private static final String SERVER_RELEASE_NOTE_URL = "http://www.vendor.example/l1-firmware-notes.html";
  private static final String SERVER_V2_RELEASE_NOTE_URL = "http://www.vendor.example/l2-firmware-notes.html";
  private static final String ABOUT_URL = "http://www.vendor.example/support-app.html";
  private static final String PLAYLIST_SAVE_PRESENT = "PLAYLIST_SAVE_PRESENT" ;
  private static final String ALBUM_LOADING_COUNT = "ALBUM_LOADING_COUNT";
  private static final String ALBUM_LOADING_TAG = "ALBUM_LOADING_TAG";
  private static final String DB_LOADING_COUNT = "DB_LOADING_COUNT";
  private static final String DB_LOADING_TAG = "DB_LOADING_TAG";

  public static final String DOUBLE_TAP_PLAYLIST = "PlaySongDirect";
  public static final String ARTWORK_SHADOW = "ArtworkShadow";
  public static final String SEARCH_ON_OFF = "SEARCH_ON_OFF_KEY";
  public static final String SEARCH_MODE = "SearchMode";
  public static final String STREAM_ICON_POSITION = "StreamIcon";
  public static final String AUTO_LOCK_SCREEN = "AutoLockScreen";
  public static final String PLAY_WITH_ALBUM = "PlayWithAlbum";
  public static final String ARTIST_SECONDARY_SORT = "ArtistSecondarySort";
  public static final String ARTWORK_ALIGNMENT = "ArtworkAlignment";
  public static final String COLOR_THEME = "ColorTheme";
  public static final String COMPOSER_TAB = "ComposerTab";
  public static final String DIRECT_PLAY = "DirectPlay";
  public static final String PLAY_NOW_OR_LATER = "PlayNowOrLater";
  public static final String INDEX_BAR = "IndexBar";
  public static final String GROUP_BY_ALBUM_IN_PLAYLIST = "GroupByAlbumInPlaylist";
  public static final String GROUP_ALBUM_BY_ARTIST_TYPE = "GroupAlbumByArtistType";
  public static final String TRACK_GROUPING_MODE = "TrackGroupingMode";
  public static final String FOLLOW_NOW_PLAYING = "FollowNowPlaying";
  public static final String AUTO_CHECK_FIRMWARE = "RENDERER_CHECK_NEW_FIRMWARE";
  public static final String CURRENT_FIRMWARE_DATE = "RENDERER_CURRENT_FIRMWARE";
  public static final String NEW_FIRMWARE_DATE = "RENDERER_NEW_FIRMWARE";
  public static final String CURRENT_FIRMWARE_ID = "RENDERER_CURRENT_FIRMWARE_ID";
  public static final String NEW_FIRMWARE_ID = "RENDERER_NEW_FIRMWARE_ID";
  public static final String UPDATE_STATE = "RENDERER_UPDATE_STATE";

  /**
   * Put in front of a sort-order key to form the matching direction key. For example, the
   * direction for the user playlist list is stored under "OrderDirection:/playlists", next to the
   * field stored under "/playlists".
   */
  private static final String ORDER_DIRECT_KEY = "OrderDirection:";

  public static final boolean SUPPORT_SHOW_BACK_BUTTON_LAYOUT = true;
  public static final String SPOTIFY_APP_NAME = "com.spotify.music";
  public static final String MUSIC_PANEL_AT_BOTTOM = "MusicPanelAtBottom";
  public static final String SERVER_UUID = "SERVER_UUID_TAG" ;
  public static final String LAST_RENDERER = "LAST_RENDERER_TAG";
  public static final long TIDAL_INIT_TIMEOUT = 10000L;
  public static final long VELTABEX_INIT_TIMEOUT = 10000L;

  public static final String SHOW_BACK_BUTTON_LAYOUT = "ShowBackButtonLayout";
  private FirebaseAnalytics mFIRAnalytics;

  // resampling setting key per rate and per input path
  private static final Map<SettingKey, Map<FileType, String>> resamplingDataKeyMap = new HashMap<SettingKey, Map<FileType, String>>()
  {
    {
      // Built with double-brace initialisation, which creates anonymous HashMap subclasses once,
      // when the class loads. The DSD512 and DSD256 entries have no SPDIF key, so
      // getResamplingDataKey returns null for those two rates on the SPDIF path.
      put(SettingKey.DSD512, new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_DSD_512);
          put(FileType.USB, RESAMP_RATE_USB_DSD_512);
        }
      });
      put(SettingKey.DSD256,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_DSD_256);
          put(FileType.USB, RESAMP_RATE_USB_DSD_256);
        }
      });
      put(SettingKey.DSD128,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_DSD_128);
          put(FileType.SPDIF, RESAMP_RATE_SPF_DSD_128);
          put(FileType.USB, RESAMP_RATE_USB_DSD_128);
        }
      });
      put(SettingKey.DSD64,new HashMap<FileType, String>() {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_DSD_64);
          put(FileType.SPDIF, RESAMP_RATE_SPF_DSD_64);
          put(FileType.USB, RESAMP_RATE_USB_DSD_64);
        }
      });
      put(SettingKey.PCM_384K,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_384K);
          put(FileType.SPDIF, RESAMP_RATE_SPF_384K);
          put(FileType.USB, RESAMP_RATE_USB_384K);
        }
      });
      put(SettingKey.PCM_352K8,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_352K8);
          put(FileType.SPDIF, RESAMP_RATE_SPF_352K8);
          put(FileType.USB, RESAMP_RATE_USB_352K8);
        }
      });
      put(SettingKey.PCM_192K,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_192K);
          put(FileType.SPDIF, RESAMP_RATE_SPF_192K);
          put(FileType.USB, RESAMP_RATE_USB_192K);
        }
      });
      put(SettingKey.PCM_176K4,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_176K4);
          put(FileType.SPDIF, RESAMP_RATE_SPF_176K4);
          put(FileType.USB, RESAMP_RATE_USB_176K4);
        }
      });
      put(SettingKey.PCM_96K,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_96K);
          put(FileType.SPDIF, RESAMP_RATE_SPF_96K);
          put(FileType.USB, RESAMP_RATE_USB_96K);
        }
      });
      put(SettingKey.PCM_88K2,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_88K2);
          put(FileType.SPDIF, RESAMP_RATE_SPF_88K2);
          put(FileType.USB, RESAMP_RATE_USB_88K2);
        }
      });
      put(SettingKey.PCM_48K,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_48K);
          put(FileType.SPDIF, RESAMP_RATE_SPF_48K);
          put(FileType.USB, RESAMP_RATE_USB_48K);
        }
      });
      put(SettingKey.PCM_44K1,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_RATE_44K1);
          put(FileType.SPDIF, RESAMP_RATE_SPF_44K1);
          put(FileType.USB, RESAMP_RATE_USB_44K1);
        }
      });
      // This entry holds the output bit depth, not a rate, but it is looked up the same way by
      // setting key and input path.
      put(SettingKey.PCM_OUT_BIT,new HashMap<FileType, String>()
      {
        {
          put(FileType.LOSSLESS, RESAMPLING_BIT_DEPTH);
          put(FileType.SPDIF, RESAMP_BIT_SPF_DEPTH);
          put(FileType.USB,RESAMP_BIT_USB_DEPTH);
        }
      });

    }
  };

  private final String tId = "Nk82R3pRTmVMYnpRM0h4YQ";
  /**
   * Observed press state of the two hardware control keys. The setters post only when a flag
   * actually flips, and isHardwareCtrlPressing reports true while either private flag is set.
   */
  public MutableLiveData<Boolean> hardwareLeftCtrlLive = new MutableLiveData<>();
  public MutableLiveData<Boolean> hardwareRightCtrlLive = new MutableLiveData<>();
  private boolean hardwareLeftCtrl;
  private boolean hardwareRightCtrl;
  public static final String TAG = "l0.a";

  /**
   * Value holder posted by updateRootViewInfo. Each post builds a fresh instance, so an observer
   * never sees a later update change an object it already received.
   */
  public static class RootViewInfo{
    public int left;
    public int top;
    public int right;
    public int bottom;
  }


  public static class ServerDbReady{
    public String first ;
    public String second ;
  }


  /**
   * Which server's data to reload, and how.
   */
  public static class ReloadRequest{
    public String target ;
    public int mode ;
  }


  /**
   * The single currentServerDBProgress instance is changed in place and posted again after each
   * change. Observers all receive that same object, so they read whatever the fields hold at the
   * moment of delivery, not at the moment of posting.
   */
  public static class ServerDBProgress{
    public boolean backgroundProcessing;
    public boolean processing;
    public ProcessState state ;
    public int progress ;
    public int maxProgress ;
  }


  private final ServerDBProgress currentServerDBProgress = new ServerDBProgress();
  /**
   * Maps a "model+manufacturer" key to its last report time, taken from elapsedRealtime. The map
   * is kept in memory only, so it starts empty in every process and the first add of each pair is
   * always reported.
   */
  private final HashMap<String, Long> reportedRendererModel = new HashMap<>();

  public MutableLiveData<RootViewInfo> rootViewInfo = new MutableLiveData<>();
  public final MutableLiveData<Boolean> playlistSavePresentLive = new MutableLiveData<>();
  public final MutableLiveData<Boolean> isChargingLive = new MutableLiveData<>();
  public final MutableLiveData<SourceStatus> upgradeDisplay = new MutableLiveData<>();

  /**
   * Posted TRUE by setColorTheme, by setAppLang unless it is called as silent, and by setTabletUI.
   * Each of these posts only when the stored value really changes.
   */
  public final MutableLiveData<Boolean> needRefreshToApplySetting = new MutableLiveData<>();

  public final MutableLiveData<Boolean> browseDirectPlayLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> doubleTapPlaylistLive = new MutableLiveData<>() ;

  public MutableLiveData<Integer> autoLockScreenLive = new MutableLiveData<>();

  public final MutableLiveData<Integer> artworkAlignmentLive = new MutableLiveData<>();
  public final MutableLiveData<Boolean> artworkShadowLive = new MutableLiveData<>();
  public final MutableLiveData<Integer> steamIconLocationLive = new MutableLiveData<>();
  public final MutableLiveData<Boolean> groupByAlbumInPlaylistLive =  new MutableLiveData<>();
  public final MutableLiveData<Boolean> playlistShowTrackNumLive = new MutableLiveData<>();
  public final MutableLiveData<Integer> groupAlbumByArtistTypeLive = new MutableLiveData<>();
  public final MutableLiveData<Integer> artistSecondarySortLive  =  new MutableLiveData<>();
  public final MutableLiveData<Boolean> showComposerTabLive = new MutableLiveData<>();
  public final MutableLiveData<Integer> indexBarLive = new MutableLiveData<>();
  public final MutableLiveData<Integer> settingSearchModeLive = new MutableLiveData<>();
  public final MutableLiveData<Boolean> trackGroupingModeLive = new MutableLiveData<>();
  public final MutableLiveData<Boolean> musicPanelAtBottomLive = new MutableLiveData<>();
  public boolean isSupportBackButtonLayout = false;
  public final MutableLiveData<Boolean> showBackButtonLayout = new MutableLiveData<>();
  public final MutableLiveData<Boolean> tabletFullScreenLive = new MutableLiveData<>(); 

  public String currentInputType;

  private static final String CREATING_COUNT = "CREATING_COUNT";
  private static final String CREATING_TAG = "CREATING_TAG_";

  public MutableLiveData<Float> dbPlistProgress = new MutableLiveData<>() ;

  public final MutableLiveData<String> currentRendererUUID = new MutableLiveData<>() ;
  public final HashMap<String, IntPair> rendererUpdateCheckList = new HashMap<>() ;
  public final MutableLiveData<Boolean> rendererUpdateVolInvalidEvent = new MutableLiveData<>() ;
  /**
   * Holds -1 until setRendererMagicAudioVersion supplies a value. Nothing in this class resets it
   * when the renderer changes.
   */
  private int currentRendererMagicAudioVersion = -1 ;
  public final MutableLiveData<ExpiringToken> rendererOverrideName = new MutableLiveData<>() ;

  /**
   * -1 means unknown. readPlaylistCount is public and is assigned by callers.
   * expectedPlaylistCount is derived by saveLastAddedPlaylist and lapses 90 seconds after
   * lastAddedPlaylistTime. setRendererUUID resets both counts to -1.
   */
  public int readPlaylistCount = -1;
  public int expectedPlaylistCount = -1;
  public long lastAddedPlaylistTime;
  public final MutableLiveData<String[]> lastAddedPlaylist = new MutableLiveData<>() ;

  public final MutableLiveData<String> rendererTidalLoginErrorMsg = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererTidalTokenVer = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererTidalSupportAndEnable = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererSupportTidal = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererTidalEnable = new MutableLiveData<>() ;

  public final MutableLiveData<String> rendererVeltabexLoginErrorMsg = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererVeltabexTokenVer = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererVeltabexSupportAndEnable = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererSupportVeltabex = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererVeltabexEnable = new MutableLiveData<>() ;

  public final MutableLiveData<Boolean> currentRendererSupportSpotiy = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererSpotiySupportAndEnable = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererSupportRadio = new MutableLiveData<>();

  public final MutableLiveData<Integer> rendererVersion = new MutableLiveData<>() ;
  /**
   * Guarded by its own monitor in every method that touches it. A change to its contents bumps
   * rendererVersion so that observers of the renderer list refresh.
   */
  private final ArrayList<String> rendererUUIDListCache = new ArrayList<>() ;
  public final MutableLiveData<ArrayList<SourceKey>> rendererSourceList = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> isLuminU = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> isLuminM = new MutableLiveData<>() ;

  public final MutableLiveData<Boolean> rendererDeemphasis = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererInvertPhaseEnable = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererMQAMode = new MutableLiveData<>() ;
  public final MutableLiveData<String> rendererPlaybackClkSource = new MutableLiveData<>() ;
  public final MutableLiveData<String> rendererOutputClkSource = new MutableLiveData<>() ;
  public final MutableLiveData<PlaybackState> rendererCurrentState = new MutableLiveData<>();
  public final MutableLiveData<SourceType> currentSource = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererVolume = new MutableLiveData<>() ;
  public final MutableLiveData<Long> rendererCurrentDuration = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererMuteState = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererRepeatState = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererShuffleState = new MutableLiveData<>() ;

  public final MutableLiveData<Boolean> rendererCanRepeat = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererCanShuffle = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererCanSkipNext = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererCanSkipPrev = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererCanSeek = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererCanPause = new MutableLiveData<>() ;
  public final MutableLiveData<ToggleMode> rendererVolumeControlMode = new MutableLiveData<>() ;

  public final MutableLiveData<Integer> playlistUpdated = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> playlistFullEvent = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> radioListUpdated = new MutableLiveData<>() ;
  public final MutableLiveData<String> rendererMetaData = new MutableLiveData<>() ;
  public final MutableLiveData<String> rendererMetaText = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererSongId = new MutableLiveData<>() ;
  public final MutableLiveData<MediaItem> rendererCurrentMedia = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererCurrentBitRate = new MutableLiveData<>() ;
  public boolean rendererNoResample;
  public boolean rendererIsDSDMode;
  public boolean rendererResampleDSD;
  public int rendererCurrentBitDepth = 0 ;
  public final MutableLiveData<String> rendererCurrentBitDepthStr = new MutableLiveData<>() ;
  public int rendererCurrentSamplingRate = 0 ;
  public int rendererCurrentMQASamplingRate = 0 ;
  public final MutableLiveData<String> rendererCurrentSamplingRateStr = new MutableLiveData<>() ;
  public final MutableLiveData<AudioProperties> rendererCurrentAudioProp = new MutableLiveData<>() ;
  public final MutableLiveData<String> rendererCurrentCodecStr = new MutableLiveData<>() ;
  public String rendererCurrentCodec ;
  public String rendererCurrentNonMQACodec ;
  public long rendererMaxDuration ;
  public int rendererMaxVolume ;
  /**
   * Both counters are pre-incremented before posting, so the first value an observer sees is 1. A
   * re-login that yields an identical token still produces a new number.
   */
  private int tidalTokenVer = 0 ;
  private int veltabexTokenVer = 0;

  public final MutableLiveData<Boolean> rendererUSFilterDSDLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererLeedhVolLive = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererMaxVolLive = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererAnalogBalanceLive = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererAnalogAudioLevelLive = new MutableLiveData<>() ;

  public final MutableLiveData<Boolean> rendererResamplingEnable = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererResamplingDSD2PCMLive = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererResamplingDSDFreqLive = new MutableLiveData<>() ;
  /**
   * Pre-incremented in rendererResamplingDataUpdated, so the first posted value is 1. Every call
   * gives observers a changed value even when the resampling data itself is the same.
   */
  private int resamplingDataUpdateVer = 0;

  public final MutableLiveData<Integer> rendererResamplingDataUpdate = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererResamplingBitDepthLive = new MutableLiveData<>() ;

  public final MutableLiveData<Integer> rendererFPBrightnessLive = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererFPModeLive = new MutableLiveData<>() ;
  public final MutableLiveData<Integer> rendererSleepLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererNetworkLEDEnableLive = new MutableLiveData<>() ;

  public final MutableLiveData<Integer> rendererDigitalOutLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererMagicPlayEnableLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererRoonEnableLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererSpotifyEnableLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererSpotifyNormalizationLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererSongCastEnableLive = new MutableLiveData<>() ;

  public MutableLiveData<Boolean> currentTidalConnectEnableLive = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> currentRendererSupportPlex = new MutableLiveData<>() ;
  public MutableLiveData<Boolean> currentPlexEnableLive = new MutableLiveData<>() ;
  public MutableLiveData<String> currentPlexCodeLive = new MutableLiveData<>() ;
  public MutableLiveData<String> currentPlexUsernameLive = new MutableLiveData<>() ;
  public MutableLiveData<String> currentPlexFriendlyNameLive = new MutableLiveData<>() ;
  public MutableLiveData<String> currentPlexEmailLive = new MutableLiveData<>() ;
  public MutableLiveData<Boolean> currentDefaultRadioEnableLive = new MutableLiveData<>() ;
  public MutableLiveData<Boolean> rendererUSBSPDIFModeLive = new MutableLiveData<>() ;
  public MutableLiveData<Boolean> currentPublicDNSLive = new MutableLiveData<>() ;

  public final MutableLiveData<Boolean> rendererOutputEnableBnc = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererOutputEnableCoaxial = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererOutputEnableAes = new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> rendererOutputEnableOptical = new MutableLiveData<>() ;

  /**
   * Maps a server uuid to its device URL. cacheMediaServerIP rebuilds the whole map under the
   * map's own monitor.
   */
  public final HashMap<String,String> connectedServerIPMap = new HashMap<>() ;

  public final MutableLiveData<String> currentServerUUID = new MutableLiveData<>() ;
  public final MutableLiveData<ExpiringToken> serverOverrideName= new MutableLiveData<>() ;
  public final HashMap<String,String> hostMap= new HashMap<>() ;
  public final MutableLiveData<Boolean> currentServerIsUpnpOnlyLive= new MutableLiveData<>() ;
  public final MutableLiveData<ServerDBProgress> currentServerDBProgressLive =  new MutableLiveData<>() ;
  public MutableLiveData<Boolean> serverDBBusyEvent =  new MutableLiveData<>() ;
  public MutableLiveData<Boolean> serverDBScanningEvent =  new MutableLiveData<>() ;
  public MutableLiveData<ServerDbReady> serverDBReadyEvent =  new MutableLiveData<>() ;
  public MutableLiveData<Boolean> doingServerUnselect =  new MutableLiveData<>() ;
  public MutableLiveData<String> reloadServerDataEvent = new MutableLiveData<>() ;
  public MutableLiveData<Boolean> currentServerIsOfflineModeLive =  new MutableLiveData<>() ;

  public final MutableLiveData<Boolean> serverIsEnableRemoteModeLive =  new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> serverSMBEnableLive =  new MutableLiveData<>() ;
  public final MutableLiveData<Integer> serverFPBrightnessLive=  new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> serverNetworkLEDLive=  new MutableLiveData<>() ;
  public MutableLiveData<Boolean> currentServerDBIsProcessingLive =  new MutableLiveData<>() ;

  public MutableLiveData<Integer> doubleCheckDBProcessLive =  new MutableLiveData<>() ;
  /**
   * -1 means no progress is known. startDoubleCheckDBData and stopDoubleCheckDBData reset the
   * value to -1, while the live value receives null.
   */
  public int doubleCheckDBProcess = -1;
  public int doubleCheckDBMaxProcess = -1;

  public MutableLiveData<String> doubleCheckDBDataLive =  new MutableLiveData<>() ;
  public final MutableLiveData<Boolean> serverSearchOnOffLive=  new MutableLiveData<>() ;

  public final MutableLiveData<Integer> serverVersion = new MutableLiveData<>();
  /**
   * Post-incremented in updateServerVersion, so the first posted value is 0. rendererVersionCache
   * follows the same pattern.
   */
  private int serverVersionCache;


  private int rendererVersionCache;
  private final ArrayList<String> serverUUIDListCache = new ArrayList<>() ;
  private String currentRendererUUIDCache;
  /**
   * elapsedRealtime value of the last real renderer change, or 0 before any change.
   * getRestTimeAfterSetRenderer and isTimeOutAfterSetRenderer measure their cooldown from this
   * value.
   */
  private long currentRendererUUIDTime;
  private String rendererMetaDataCache;
  private String rendererMetaTextCache;
  private SourceType currentSourceCache;
  private boolean currentRendererSupportTidalCache;
  private boolean currentRendererTidalEnableCache;
  private boolean currentRendererSupportVeltabexCache;
  private boolean currentRendererSupportSpotiyCache;
  private boolean currentRendererVeltabexEnableCache;


  private String appId;

  private String diskDir;
  private String playlistDir;
  private boolean isTablet;
  private boolean landscape;
  private boolean playlistProcessing;
  private int radioListVersion;

  private long devPicVersion;
  private String currentServerUUIDCache;
  /**
   * Nullable tri-state: null means not yet known. setServerUUID sets it back to null whenever the
   * selected server changes.
   */
  private Boolean currentServerIsUpnpOnly;
  private Boolean serverSMBEnable;
  private boolean currentServerIsOfflineMode;
  private boolean currentServerIsEnableRemoteMode;
  private boolean lastUpnpRendererStandby;
  private String doubleCheckDBDataUUID;

  /**
   * Guarded by this object's monitor in both setThemeMap and getTheme.
   */
  private HashMap<Theme, Integer> themeMap;
  private int playlistVersion;
  /**
   * 0 means no replace is in progress. markPlaylistStartReplace stamps it and
   * clearPlaylistReplaceTime clears it.
   */
  private long playlistReplaceTime;

  private boolean isTabletFullScreen;

  public String subscribedRendererUUID;
  public String subscribedServerUUID;

  public app.data.StringPair lastVeltabexLoginInfo;

  public MediaItem showingPopUpBrowseItem;
  public String showingPopUpBrowseItemServerUUID;

  public Integer lastDensity;

  public AppSettings(){}

  /**
   * Two-level lookup, first by setting key and then by input path. For example, (PCM_96K, USB)
   * gives RESAMP_RATE_USB_96K and (DSD512, SPDIF) gives null. A setting key that is not in the map
   * also gives null rather than throwing.
   */
  public static String getResamplingDataKey(SettingKey key, FileType type){
    Map<FileType, String> keys = resamplingDataKeyMap.get(key);
    return keys==null?null:keys.get(type);
  }

  public int getExpectedPlaylistCount()
  {
    // An expectation counts only while both a count and an add time exist. A negative count or a
    // zero time means no expectation.
    if(expectedPlaylistCount >= 0 && lastAddedPlaylistTime > 0)
    {
      // The expectation lapses after 90,000 ms. For example, an add at t=10 s keeps the count
      // valid until t=100 s. A call after that resets the field to -1 and returns -1.
      if(SystemClock.elapsedRealtime() - lastAddedPlaylistTime > 90 * 1000L)
      {
        expectedPlaylistCount = -1;
        return -1;
      }
      return expectedPlaylistCount;

    }
    return -1;
  }

  public void saveLastAddedPlaylist(String[] uris)
  {
    // A null or empty array changes nothing, not even the add time, so it cannot extend an
    // expectation that is about to lapse.
    if(uris != null && uris.length>0)
    {
      // The call to getExpectedPlaylistCount goes first because it may find the old expectation
      // lapsed and reset it. That decides whether the new uris add to the old expectation or to
      // readPlaylistCount.
      int lastExpect = getExpectedPlaylistCount();
      if(lastExpect>=0)
      {
        // Example: with an expectation of 8 still valid, adding 2 uris makes it 10.
        expectedPlaylistCount = lastExpect + uris.length;
      }
      else  if(readPlaylistCount >=0)
      {
        // Example: with no live expectation and readPlaylistCount of 5, adding 3 uris makes the
        // expectation 8.
        expectedPlaylistCount = readPlaylistCount + uris.length;
      } else
      {
        // When neither count is known, the expectation stays unknown, but the add time below is
        // still recorded.
        expectedPlaylistCount = -1 ;
      }
      lastAddedPlaylistTime = SystemClock.elapsedRealtime();
    }

  }

  /**
   * Kept in memory only. setRendererUUID sets it back to null when the renderer changes.
   */
  public void saveLastVeltabexLoginInfo(String userName,String pass){
    app.data.StringPair info = new app.data.StringPair();
    info.first = userName;
    info.second = pass;
    lastVeltabexLoginInfo = info;
  }

  /**
   * Returns how much of the cooldown remains since the last renderer change. For example, with a
   * 5000 ms cooldown, a change at 1000 and a current time of 3000 give 3000. Once the window has
   * passed, the result goes negative: at 7000 it is -1000. It returns 0 when no change has been
   * recorded or the cooldown is not positive.
   */
  public long getRestTimeAfterSetRenderer(long coolDownInMs){
    if(currentRendererUUIDTime>0 && coolDownInMs>0){
      long currentTime = SystemClock.elapsedRealtime();
      // A current time earlier than the recorded one is treated as if the change had just
      // happened, so the full cooldown is returned.
      if(currentTime<currentRendererUUIDTime){
        return coolDownInMs;
      }else{
        return coolDownInMs - (currentTime-currentRendererUUIDTime);
      }
    }
    return 0;
  }

  /**
   * Returns true unless the current time lies inside [change time, change time + cooldown). For
   * example, with a change at 1000 and a 5000 ms cooldown, the result is false from 1000 to 5999
   * and true from 6000 on. It also returns true when no change is recorded or the cooldown is zero
   * or less.
   */
  public boolean isTimeOutAfterSetRenderer(long coolDownInMs){
    boolean isTimeOut = true ;
    if(currentRendererUUIDTime>0 && coolDownInMs>0){
      long currentTime = SystemClock.elapsedRealtime();
      if(currentTime>=currentRendererUUIDTime && currentTime<currentRendererUUIDTime+coolDownInMs){
        isTimeOut  = false ;
      }
    }
    return isTimeOut;
  }


  public void setTabletFullScreen(boolean fullScreen){
    // Posts only on a real change, so repeated calls with the same value do not wake observers.
    if(isTabletFullScreen!=fullScreen){
      isTabletFullScreen = fullScreen;
      tabletFullScreenLive.postValue(isTabletFullScreen);
    }
  }
  public boolean getTabletFullScreen(){
    return isTabletFullScreen;
  }

  public void setHardwareLeftCtrl(boolean pressed){
    if(hardwareLeftCtrl!=pressed){
      hardwareLeftCtrl = pressed;
      hardwareLeftCtrlLive.postValue(pressed);
    }
  }

  public void setHardwareRightCtrl(boolean pressed){
    if(hardwareRightCtrl!=pressed){
      hardwareRightCtrl = pressed;
      hardwareRightCtrlLive.postValue(pressed);
    }
  }

  /**
   * True while either hardware control key is held. The flags are plain fields written only by the
   * two setters above.
   */
  public boolean isHardwareCtrlPressing(){
    return hardwareRightCtrl || hardwareLeftCtrl;
  }


  private boolean _getTrackGroupingMode(){
    // The default is true, so a device with no stored value starts in track grouping mode.
    return super.getBoolean(AppSettings.DEVICE_SETTING, AppSettings.TRACK_GROUPING_MODE, true);
  }


  public void clearPlaylistReplaceTime(){
    playlistReplaceTime = 0;
  }


  public void markPlaylistStartReplace(){
    playlistReplaceTime = SystemClock.elapsedRealtime();
  }


  /**
   * A replace counts as in progress for 30 seconds after markPlaylistStartReplace, unless
   * clearPlaylistReplaceTime sets the time back to 0 first. Example: marked at t=100 s, the method
   * returns true until t=130 s.
   */
  public boolean isPlaylistReplacing(){
    if(playlistReplaceTime == 0)
      return false;
    long duration = SystemClock.elapsedRealtime() - playlistReplaceTime ;
    return duration < 30 * 1000L ;
  }

  public void updateServerVersion(){
    // Posts the counter's current value and then increments it, so the posted sequence is 0, 1, 2
    // and so on. Observers use it only as a change signal.
    serverVersion.postValue(serverVersionCache++);
  }

  public void updateServerVersionWhenAdd(String uuid){
    // The check and the add happen under one lock, so two concurrent adds of the same uuid bump
    // the version only once.
    synchronized (serverUUIDListCache){
      if(uuid!=null && !serverUUIDListCache.contains(uuid)){
        serverUUIDListCache.add(uuid);
        updateServerVersion();
      }
    }
  }

  public void updateServerVersionWhenRemove(String uuid){
    synchronized (serverUUIDListCache){
      // The version is bumped for any non-null uuid, whether or not the list held it.
      if(uuid!=null ){
        serverUUIDListCache.remove(uuid);
        updateServerVersion();
      }
    }
  }

  public void cacheMediaServerIP(final ArrayList<DeviceInfo> list) {
    // The map is cleared first, so it ends up holding only this list's entries. A null list leaves
    // it empty. Entries that are null or lack a uuid or URL are skipped.
    synchronized (connectedServerIPMap) {
      connectedServerIPMap.clear();
      if(list!=null){
        for(DeviceInfo deviceInfo:list){
          if(deviceInfo==null ||
                  TextUtils.isEmpty(deviceInfo.uuid) ||
                  TextUtils.isEmpty(deviceInfo.deviceUrl)){
            continue;
          }
          connectedServerIPMap.put(deviceInfo.uuid,deviceInfo.deviceUrl);
        }
      }

    }
  }

  /**
   * Compares the new list with the cache by size, then by whether each new uuid is already cached.
   * Order does not matter: [A,B] against cached [B,A] counts as unchanged. Duplicates are not told
   * apart: [A,A] against [A,B] also counts as unchanged.
   */
  public void cacheMediaServerList(ArrayList<DeviceInfo> list){
    if(list==null){
      return;
    }
    boolean isListChanged = true;

    synchronized (serverUUIDListCache){
      int lengthA = list.size();
      int lengthB = serverUUIDListCache.size();
      if(lengthA==lengthB){
        isListChanged = false;
        for(DeviceInfo deviceInfo:list){
          if(!serverUUIDListCache.contains(deviceInfo.uuid)){
            isListChanged = true;
            break;
          }
        }
      }
    }

    // On a change, the cache is replaced with the new uuids in list order, and the server version
    // is bumped once after the lock is released.
    if(isListChanged){
      synchronized (serverUUIDListCache){
        serverUUIDListCache.clear();
        for(DeviceInfo deviceInfo:list){
          serverUUIDListCache.add(deviceInfo.uuid);
        }
      }
      updateServerVersion();
    }
  }

  public void updateRendererVersion(){
    // Post-increment, like updateServerVersion, so the first posted value is 0.
    rendererVersion.postValue(rendererVersionCache++);
  }

  public void rendererTidalTokenUpdated(){
    rendererTidalTokenVer.postValue(++tidalTokenVer);
  }

  public void rendererVeltabexTokenUpdated(){
    rendererVeltabexTokenVer.postValue(++veltabexTokenVer);
  }



  public void playlistUpdated(){
    // Pre-increment: the first update posts 1. radioListUpdated works the same way, and its
    // counter is also readable through getRadioListVersion.
    playlistUpdated.postValue(++playlistVersion);
  }
  public void radioListUpdated(){
    radioListUpdated.postValue(++radioListVersion) ;
  }

  public int getRadioListVersion(){
    return radioListVersion;
  }

  public void rendererResamplingDataUpdated(){
    rendererResamplingDataUpdate.postValue(++resamplingDataUpdateVer);
  }


  /**
   * Same add-once rule as updateServerVersionWhenAdd, but applied to the renderer list and
   * rendererVersion.
   */
  public void updateRendererVersionWhenAdd(String uuid){
    synchronized (rendererUUIDListCache){
      if(uuid!=null && !rendererUUIDListCache.contains(uuid)){
        rendererUUIDListCache.add(uuid);
        updateRendererVersion();
      }
    }
  }

  public void updateRendererVersionWhenRemove(String uuid){
    synchronized (rendererUUIDListCache){
      if(uuid!=null ){
        rendererUUIDListCache.remove(uuid);
        updateRendererVersion();
      }
    }
  }

  /**
   * A null uuid is never found. The lookup holds the list's monitor so it cannot run during a
   * rebuild.
   */
  public boolean rendererFoundInCache(String uuid){
    synchronized (rendererUUIDListCache){
      if(uuid!=null && rendererUUIDListCache.contains(uuid)){
        return true;
      }
    }
    return false;
  }

  /**
   * Same change test as cacheMediaServerList: compare sizes, then containment. A reordered list
   * does not count as a change, while a new or missing uuid does.
   */
  public void cacheRendererList(ArrayList<DeviceInfo> list){
    if(list==null){
      return;
    }
    boolean isListChanged = true;
    synchronized (rendererUUIDListCache){
      int lengthA = list.size();
      int lengthB = rendererUUIDListCache.size();
      if(lengthA==lengthB){
        isListChanged = false;
        for(DeviceInfo deviceInfo:list){
          if(!rendererUUIDListCache.contains(deviceInfo.uuid)){
            isListChanged = true;
            break;
          }
        }
      }
    }

    if(isListChanged){
      synchronized (rendererUUIDListCache){
        rendererUUIDListCache.clear();
        for(DeviceInfo deviceInfo:list){
          rendererUUIDListCache.add(deviceInfo.uuid);
        }
      }
      updateRendererVersion();
    }
  }

  /**
   * Builds a new RootViewInfo for each call rather than changing a shared one, because postValue
   * hands the object over to be delivered later.
   */
  public void updateRootViewInfo(int left, int top, int right, int bottom){
    RootViewInfo info = new RootViewInfo();
    info.left = left;
    info.top = top;
    info.right = right;
    info.bottom = bottom;
    rootViewInfo.postValue(info);
  }

  public void setIsTablet(boolean isTablet){
    this.isTablet = isTablet;
  }

  public boolean isTablet(){
    return isTablet;
  }

  public void setLandscape(boolean landscape){
    this.landscape = landscape;
  }

  public boolean getLandscape(){
    return landscape;
  }

  public void setPlaylistProcessing(boolean processing){
    playlistProcessing = processing;
  }

  /**
   * Tablet layout needs both conditions: the device was marked as a tablet, and the stored
   * TABLET_UI preference, which defaults to true, is on.
   */
  public boolean showTabletUI(){
    return isTablet() && getTabletUI();
  }


  public void updateDoubleCheckingProgress(int progress){
    // Keeps the plain field and the live value in step. Observers get the same number that readers
    // of doubleCheckDBProcess see.
    doubleCheckDBProcess = progress;
    doubleCheckDBProcessLive.postValue(progress);
  }


  public void startDoubleCheckDBData(String uuid){
    // Starts a check only for a different non-null uuid. Restarting with the same uuid keeps the
    // progress already made. Progress is reset to -1 and the live value to null.
    if(uuid!=null && !uuid.equals(doubleCheckDBDataUUID)){
      doubleCheckDBDataUUID = uuid  ;
      doubleCheckDBDataLive.postValue(uuid);
      doubleCheckDBProcess = -1;
      doubleCheckDBProcessLive.postValue(null);
    }
  }

  public boolean isDoubleCheckingDB(String uuid){
    // True only for the uuid passed to the last startDoubleCheckDBData that has not yet been
    // stopped. A null uuid is never being checked.
    return uuid!=null && uuid.equals(doubleCheckDBDataUUID);
  }

  public void stopDoubleCheckDBData(String uuid){
    // A stop for any other uuid is ignored, so a late stop from an earlier check cannot cancel the
    // current one.
    if(uuid!=null && uuid.equals(doubleCheckDBDataUUID)) {
      doubleCheckDBDataUUID = null ;
      doubleCheckDBDataLive.postValue(null);
      doubleCheckDBProcess = -1;
      doubleCheckDBProcessLive.postValue(null);
    }
  }

  public void setDoubleTapPlaylist(boolean enable)
  {
    // Stored as 1 or 0. With no stored value, the getter's default of 0 means double tap is off.
    setInt(DEVICE_SETTING, AppSettings.DOUBLE_TAP_PLAYLIST, enable ? 1 : 0);
    doubleTapPlaylistLive.postValue(enable);
  }

  public boolean getDoubleTapPlaylist()
  {
    return getInt(DEVICE_SETTING, AppSettings.DOUBLE_TAP_PLAYLIST, 0) != 0;
  }


  public void setServerBoolean(String uuid, String key, boolean value)
  {
    // A null or empty uuid is collapsed to one shared store instead of a per-server one. All such
    // calls therefore read and write a single set of values, which setServerLastSort uses as its
    // global default.
    setBoolean(TextUtils.isEmpty(uuid)?"":uuid, key, value);

  }

  public boolean getServerBoolean(String uuid, String key, boolean defValue)
  {
    return super.getBoolean(TextUtils.isEmpty(uuid)?"":uuid, key, defValue);
  }

  public void setServerInt(String uuid, String key, int value)
  {
    setInt(TextUtils.isEmpty(uuid)?"":uuid, key, value);
  }

  public int getServerInt(String uuid, String key, int defValue)
  {
    return getInt(TextUtils.isEmpty(uuid)?"":uuid, key, defValue);
  }

  public void setServerString(String uuid, String key, String value)
  {
    setString(TextUtils.isEmpty(uuid)?"":uuid, key, value);
  }

  public String getServerString(String uuid, String key, String defValue)
  {
    return getString(TextUtils.isEmpty(uuid)?"":uuid, key, defValue);
  }

  public void setServerLastSort(String uuid, EBrowseSort sort)
  {
    // null is stored as UNSORTED. The getter then treats UNSORTED as having no usable choice.
    if (sort == null)
    {
      sort = EBrowseSort.UNSORTED;
    }
    setServerInt(uuid, LAST_SORT, sort.getValue());
    // also keep it as the global default
    if (!TextUtils.isEmpty(uuid))
    {
      // The same sort is also written to the shared store, so a server with nothing stored
      // inherits the most recent choice made on any server.
      setServerInt(null, LAST_SORT, sort.getValue());
    }
  }

  public EBrowseSort getServerLastSort(String uuid)
  {
    // Falls back from the per-server value to the shared value, and then to ALBUM. For example,
    // when a server has -1 stored and the shared value is UNSORTED or LOADING, the result is
    // ALBUM.
    int value = getServerInt(uuid, LAST_SORT, -1);
    EBrowseSort sort = EBrowseSort.fromValue(value == -1 ? getServerInt(null, LAST_SORT, -1) : value);
    if (sort != EBrowseSort.UNSORTED && sort != null && sort != EBrowseSort.LOADING)
    {
      return sort;
    }
    return EBrowseSort.ALBUM;
  }

  public void setServerAutoCheckFirmware(String uuid, boolean check)
  {
    // Stored inverted: 0 means check for firmware, 1 means skip. Because the getter's default is
    // 0, checking is on when nothing is stored.
    setServerInt(uuid, AUTO_CHECK_FIRMWARE, check ? 0 : 1);
  }

  public boolean getServerAutoCheckFirmware(String uuid)
  {
    return getServerInt(uuid, AUTO_CHECK_FIRMWARE, 0) == 0;
  }

  public void setServerFPBrightness(String uuid, int brightness){
    // Uses the RENDERER_FP_DISPLAY key but in the server store, so this value is separate from the
    // one kept by setRendererFPBrightness. The live value posts only when the uuid matches the
    // current renderer uuid, compared without regard to case.
    setServerInt(uuid,RENDERER_FP_DISPLAY,brightness);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      serverFPBrightnessLive.postValue(brightness);
    }
  }

  public int getServerFPBrightness(String uuid){
    return getServerInt(uuid,RENDERER_FP_DISPLAY, DisplayBrightness.BRIGHT.getCode());
  }

  public void setServerNetworkLEDEnable(String uuid, boolean enable){
    // Stored as a real boolean in the server store. The getter defaults to true, unlike the
    // renderer LED setting, which defaults to off.
    setServerBoolean(uuid,RENDERER_NETLED,enable);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      serverNetworkLEDLive.postValue(enable);
    }
  }

  public boolean getServerNetworkLEDEnable(String uuid){
    return getServerBoolean(uuid,RENDERER_NETLED,true);
  }

  public boolean getArtworkShadow()
  {
    // Stored inverted: 0 means the shadow is shown, and the default of 0 turns it on.
    return getInt(DEVICE_SETTING, AppSettings.ARTWORK_SHADOW, 0) == 0;
  }

  public void setArtworkShadow(boolean enable)
  {
    Logger.debug(TAG, "setArtworkShadow:" + enable);
    // The comparison reads the old value, so it must come before the write below. Otherwise the
    // live value would never be posted.
    if (getArtworkShadow() != enable)
    {
      artworkShadowLive.postValue(enable);
    }
    setInt(DEVICE_SETTING, AppSettings.ARTWORK_SHADOW, enable ? 0 : 1);
  }


  public boolean showArtworkShadow(){
    int key = getColorTheme();
    // Three themes always suppress the shadow, whatever the stored setting says. Any other theme
    // follows getArtworkShadow.
    if(key == Theme.WHITE.getCode() || key == Theme.BLACK.getCode() || key == Theme.AMBER.getCode()){
      return false;
    }else{
      return getArtworkShadow();
    }
  }

  public int getArtworkAlignment()
  {
    return getInt(DEVICE_SETTING, AppSettings.ARTWORK_ALIGNMENT, Alignment.CENTER.getCode());
  }

  public void setArtworkAlignment(int alignment)
  {
    // This check compares against the stored value before it is overwritten. setSearchMode and
    // setSteamIconLocation rely on the same order.
    if(getArtworkAlignment() != alignment)
    artworkAlignmentLive.postValue(alignment);
    setInt(DEVICE_SETTING, AppSettings.ARTWORK_ALIGNMENT, alignment);
  }

  public void setSearchMode(int mode)
  {
    if(getSearchMode() != mode)
    settingSearchModeLive.postValue(mode);
    setInt(DEVICE_SETTING, AppSettings.SEARCH_MODE, mode);
  }

  public int getSearchMode()
  {
    return getInt(DEVICE_SETTING, AppSettings.SEARCH_MODE, SearchAction.FILTER.getCode());
  }


  public void setServerSearchOnOff(boolean searchOnOff)
  {
    if(getServerSearchOnOff() != searchOnOff)
    serverSearchOnOffLive.postValue(searchOnOff);
    // Keyed by the current server uuid. With no server selected, the cache is null, so the value
    // goes to the shared store.
    setServerBoolean(currentServerUUIDCache, AppSettings.SEARCH_ON_OFF, searchOnOff);
  }

  public boolean getServerSearchOnOff()
  {
    return getServerBoolean(currentServerUUIDCache, AppSettings.SEARCH_ON_OFF, false);
  }


  public void setSteamIconLocation(int location){
    if(getSteamIconLocation() != location)
    steamIconLocationLive.postValue(location);
    setInt(DEVICE_SETTING, AppSettings.STREAM_ICON_POSITION, location);
  }

  public int getSteamIconLocation(){
    return getInt(DEVICE_SETTING, AppSettings.STREAM_ICON_POSITION, NowPlayingImage.TITLE.getCode());
  }


  public int getAutoLockScreen(){
    // Defaults to PowerState.OFF's code. The setter posts every time, whether or not the value
    // changed.
    return getInt(DEVICE_SETTING, AppSettings.AUTO_LOCK_SCREEN, PowerState.OFF.getCode());
  }

  public void setAutoLockScreen(int secs){
    setInt(DEVICE_SETTING, AppSettings.AUTO_LOCK_SCREEN, secs);
    autoLockScreenLive.postValue(secs);
  }

  public int getPlayWithAlbum()
  {
    return getInt(DEVICE_SETTING, AppSettings.PLAY_WITH_ALBUM, TapPlayMode.TAP_PLAY_WITH_ALBUM_FULL.getCode());
  }

  public void setPlayWithAlbum(int playMode)
  {
    setInt(DEVICE_SETTING, AppSettings.PLAY_WITH_ALBUM, playMode);
  }

  public boolean getPlaylistConfirmClear()
  {
    return getInt(DEVICE_SETTING, AppSettings.PLAYLIST_CONFIRM_CLEAR, 1) != 0;
  }

  public void setPlaylistConfirmClear(boolean confirm)
  {
    setInt(DEVICE_SETTING, AppSettings.PLAYLIST_CONFIRM_CLEAR, confirm ? 1 : 0);
  }

  public int getFullScreenAlbumDisplayMode()
  {
    return getInt(DEVICE_SETTING, AppSettings.FULLSCREEN_ALBUM_DISPLAY, RetentionMode.TRANSIENT.getCode());
  }

  public void setFullScreenAlbumDisplayMode(int mode)
  {
    setInt(DEVICE_SETTING, AppSettings.FULLSCREEN_ALBUM_DISPLAY, mode);
  }


  public int getDefaultColorTheme(){
    return Theme.LIGHT.getCode();
  }

  public int getColorTheme()
  {
    return getInt(DEVICE_SETTING, AppSettings.COLOR_THEME, getDefaultColorTheme());
  }

  public void setColorTheme(int value)
  {
    // An unchanged theme returns early, so no refresh is requested. Only a real change triggers
    // needRefreshToApplySetting.
    if (getColorTheme() == value)
    {
      return;
    }
    setInt(DEVICE_SETTING, AppSettings.COLOR_THEME, value);
    needRefreshToApplySetting.postValue(Boolean.TRUE);

  }

  public void setPlaylistSavePresent(boolean value){
    // Uses the two-argument store form, not DEVICE_SETTING, so this value sits in a different
    // store from most device options.
    setInt(AppSettings.PLAYLIST_SAVE_PRESENT, value?1:0);
    updatePlaylistSavePresentValue(value);
  }

  private Boolean isPlaylistSavePresentCache;
  public Boolean getPlaylistSavePresent(){
    // Tri-state read: 0 gives FALSE, 1 gives TRUE, and -1 (nothing stored) gives null. A known
    // value also updates the cached copy and the live value, so the first read after startup makes
    // observers fire.
    switch (getInt(AppSettings.PLAYLIST_SAVE_PRESENT, -1)){
      case 0:
        updatePlaylistSavePresentValue(false);
        return Boolean.FALSE;
      case 1:
        updatePlaylistSavePresentValue(true);
        return Boolean.TRUE;
      default:
        return null;
    }
  }

  private void updatePlaylistSavePresentValue(boolean value){
    // Posts only on the first known value or on a change, so repeated reads of the same stored
    // value do not fire observers again.
    if(isPlaylistSavePresentCache==null ||(isPlaylistSavePresentCache.booleanValue()!=value))
    {
      isPlaylistSavePresentCache = value;
      playlistSavePresentLive.postValue(value);
    }
  }

  public boolean getFollowNowPlaying()
  {
    return getInt(DEVICE_SETTING, AppSettings.FOLLOW_NOW_PLAYING, 0) != 0;
  }

  public void setFollowNowPlaying(boolean on)
  {
    setInt(DEVICE_SETTING, AppSettings.FOLLOW_NOW_PLAYING, on ? 1 : 0);
  }


  public void setAppLang(String lang)
  {
    setAppLang(lang,false);
  }


  public void setAppLang(String lang,boolean silent)
  {
    // A null language or the current one is ignored. Otherwise the language is stored, and a
    // refresh is requested unless silent is true.
    if (lang == null || lang.equals(getAppLang()))
    {
      return; // no change!
    }
    setString(DEVICE_SETTING, LANG_KEY, lang);

    if(!silent){
      needRefreshToApplySetting.postValue(Boolean.TRUE);
    }
  }

  public void setIndexBar(int on){
    setInt(DEVICE_SETTING, AppSettings.INDEX_BAR, on);
    indexBarLive.postValue(on);
  }

  public int getIndexBar(){
    // Stored as an int code that defaults to AutoMode.ON's code. Every set posts to observers.
    return getInt(DEVICE_SETTING, AppSettings.INDEX_BAR, AutoMode.ON.getCode());
  }

  public void setDevPicVersion(long ver){
    devPicVersion = ver;
  }

  public long getDevPicVersion(){
    return devPicVersion;
  }

  public boolean getPlaylistShowTrackNum()
  {
    return getInt(DEVICE_SETTING, AppSettings.PLAYLIST_NUMBERING, 0) != 0;
  }

  public void setPlaylistShowTrackNum(boolean showNum)
  {
    setInt(DEVICE_SETTING, AppSettings.PLAYLIST_NUMBERING, showNum ? 1 : 0);
    playlistShowTrackNumLive.postValue(showNum);
  }

  public boolean getGroupByAlbumInPlaylist()
  {
    // Stored inverted: 0 means group by album, so grouping is on when nothing is stored. The
    // setter writes 0 for true and 1 for false.
    return getInt(DEVICE_SETTING, AppSettings.GROUP_BY_ALBUM_IN_PLAYLIST, 0) == 0;
  }

  public void setGroupByAlbumInPlaylist(boolean groupByAlbum)
  {
    if(getGroupByAlbumInPlaylist() != groupByAlbum)
    groupByAlbumInPlaylistLive.postValue(groupByAlbum);
    setInt(DEVICE_SETTING, AppSettings.GROUP_BY_ALBUM_IN_PLAYLIST, groupByAlbum ? 0 : 1);
  }

  public boolean getTabletUI(){
    // Read from the two-argument store with a default of true.
    return super.getBoolean(TABLET_UI, true);
  }
  
  public void setTabletUI(boolean tabletUI){
    if(getTabletUI()==tabletUI){
      return;
    }
    super.setBoolean(TABLET_UI, tabletUI);
    needRefreshToApplySetting.postValue(Boolean.TRUE);
  }

  public void setSupportBackButtonLayout(boolean isSupport){
    isSupportBackButtonLayout = isSupport;
  }

  public boolean getShowBackButtonLayout(){
    // Reports false whenever support is off, whatever is stored. The stored preference matters
    // only after setSupportBackButtonLayout(true).
    if(!isSupportBackButtonLayout){
      return false;
    }
    return getBoolean(SHOW_BACK_BUTTON_LAYOUT, true);
  }

  public void setShowBackButtonLayout(boolean show){
    if(getShowBackButtonLayout()!=show){
      showBackButtonLayout.postValue(show);
    }
    setBoolean(SHOW_BACK_BUTTON_LAYOUT, show);
  }

  public void setGridItemWidth(int width)
  {
    // Kept in the store named by the empty string. 0 is returned when no width has been saved.
    setInt("", GRID_WIDTH_KEY, width);
  }


  public int getGridItemWidth()
  {
    return getInt("", GRID_WIDTH_KEY, 0);

  }

  public int getGroupAlbumByArtistType(){
    return getInt(DEVICE_SETTING, GROUP_ALBUM_BY_ARTIST_TYPE, ArtistScope.ALBUM_ARTIST.getCode());
  }

  public void setGroupAlbumByArtistType(int type){
    setInt(DEVICE_SETTING, GROUP_ALBUM_BY_ARTIST_TYPE, type);
    groupAlbumByArtistTypeLive.postValue(type);
  }

  public boolean getTrackGroupingMode(){
    boolean mode = _getTrackGroupingMode();
    // Posts the stored mode only while the live value is still empty, so the first read seeds
    // observers. Later reads return the mode without posting again.
    if(trackGroupingModeLive.getValue()==null){
      trackGroupingModeLive.postValue(mode);
    }
    return mode;
  }

  public void setTrackGroupingMode(boolean isTrack){
    // The old value is read before the write, so the live value posts only on a real change.
    boolean last = _getTrackGroupingMode();
    if(last!=isTrack){
      trackGroupingModeLive.postValue(isTrack);
    }
    super.setBoolean(DEVICE_SETTING, TRACK_GROUPING_MODE, isTrack);
  }

  public void setArtistSecondarySort(int sortCode){
    // The previous sort is captured before the write. Unlike the setters above, this one writes
    // first and then posts, but the result is the same.
    int lastSort = getArtistSecondarySort();
    super.setInt(DEVICE_SETTING, ARTIST_SECONDARY_SORT, sortCode);
    if(lastSort!=sortCode){
      artistSecondarySortLive.postValue(sortCode);
    }
  }

  public int getArtistSecondarySort(){
   return super.getInt(DEVICE_SETTING, ARTIST_SECONDARY_SORT, AlbumSortField.ALBUM_NAME.getCode());
  }

  public AlbumSortField getArtist2ndSortEnum(){
    return AlbumSortField.fromCode(getArtistSecondarySort());
  }

  public void setThemeMap(HashMap<Theme, Integer> map){
    synchronized (this){
      // Stores the caller's map itself, under this object's monitor, which getTheme also takes.
      themeMap = map;
    }

  }

  public void setVeltabexOrder(VeltabexRequest.ContentType quobuzListType,VeltabexRequest.ContentType subType,VeltabexRequest.SortField order)
  {
    // A null order is stored as an empty string. The key comes from getVeltabexOrderKey, so
    // several list types may share it.
    setString(DEVICE_SETTING, getVeltabexOrderKey(quobuzListType,subType), order == null ? "" : order.getValue());
  }

  @NonNull
  public VeltabexRequest.SortField getVeltabexOrder(VeltabexRequest.ContentType quobuzListType,VeltabexRequest.ContentType subType)
  {
    String fieldVal = getString(DEVICE_SETTING, getVeltabexOrderKey(quobuzListType,subType), null);
    // Fallback chain: the stored field, then the first field listed by
    // VeltabexRequest.sortFieldsFor for this list and sub-type, then ORDER_DATE when that list is
    // null or empty.
    VeltabexRequest.SortField field = VeltabexRequest.SortField.fromCode(fieldVal);
    if (field != null)
    {
      return field;
    }
    List<VeltabexRequest.SortField> fislds =   VeltabexRequest.sortFieldsFor(quobuzListType,subType);
    if(fislds==null || fislds.isEmpty()){
      return VeltabexRequest.SortField.ORDER_DATE;
    }else{
      return  fislds.get(0);
    }
  }


  public void setVeltabexOrderDirect(VeltabexRequest.ContentType quobuzListType,VeltabexRequest.ContentType subType,VeltabexRequest. SortDirection direction){
    // The direction is kept under ORDER_DIRECT_KEY plus the same order key, so every list that
    // shares an order key also shares a direction.
    setString(DEVICE_SETTING, ORDER_DIRECT_KEY+getVeltabexOrderKey(quobuzListType,subType), direction == null ? "" : direction.getValue());
  }

  @NonNull
  public  VeltabexRequest. SortDirection getVeltabexOrderDirect(VeltabexRequest.ContentType quobuzListType,VeltabexRequest.ContentType subType){
    // Fallback chain: the stored direction, then the default direction for the effective sort
    // field from getVeltabexOrder, then ORDER_DESC.
    String direction = getString(DEVICE_SETTING, ORDER_DIRECT_KEY+getVeltabexOrderKey(quobuzListType,subType), null);
    VeltabexRequest.SortDirection directionEnu = VeltabexRequest.SortDirection.fromCode(direction);
    if(directionEnu==null){
      directionEnu = VeltabexRequest.defaultDirections.get(getVeltabexOrder(quobuzListType,subType));
    }
    if(directionEnu==null){
      directionEnu =  VeltabexRequest. SortDirection.ORDER_DESC;
    }
    return directionEnu;
  }

  public void setTidalOrder(ContentRequest.ListType quobuzListType,ContentRequest.SortField order)
  {
    setString(DEVICE_SETTING, getTidalOrderKey(quobuzListType), order == null ? "" : order.getValue());
  }

  /**
   * Same fallback chain as getVeltabexOrder, using the per-list-type table in ContentRequest.
   */
  @NonNull
  public ContentRequest.SortField getTidalOrder(ContentRequest.ListType quobuzListType)
  {
    String fieldVal = getString(DEVICE_SETTING, getTidalOrderKey(quobuzListType), null);
    ContentRequest.SortField field = ContentRequest.SortField.fromCode(fieldVal);
    if (field != null)
    {
      return field;
    }
    // Unlike the Veltabex version, this reads the table directly. A list type missing from the map
    // gives null and so falls back to ORDER_DATE.
    List<ContentRequest.SortField> fislds =   ContentRequest.sortFieldsByType.get(quobuzListType);
    if(fislds==null || fislds.isEmpty()){
      return ContentRequest.SortField.ORDER_DATE;
    }else{
      return  fislds.get(0);
    }
  }

  public void setTidalOrderDirect(ContentRequest.ListType quobuzListType, ContentRequest. SortDirection direction){
    setString(DEVICE_SETTING, ORDER_DIRECT_KEY+getTidalOrderKey(quobuzListType), direction == null ? "" : direction.getValue());
  }

  /**
   * Same fallback chain as getVeltabexOrderDirect, using ContentRequest.sortDirections.
   */
  @NonNull
  public  ContentRequest. SortDirection getTidalOrderDirect(ContentRequest.ListType quobuzListType){
    String direction = getString(DEVICE_SETTING, ORDER_DIRECT_KEY+getTidalOrderKey(quobuzListType), null);
    ContentRequest.SortDirection directionEnu = ContentRequest.SortDirection.fromCode(direction);
    if(directionEnu==null){
      directionEnu = ContentRequest.sortDirections.get(getTidalOrder(quobuzListType));
    }
    if(directionEnu==null){
      directionEnu =  ContentRequest. SortDirection.ORDER_DESC;
    }
    return directionEnu;
  }

  /**
   * Maps each list type to its own key, for example USER_PLAYLIST to "/playlists". A null type, or
   * any type not listed, shares the "TidalOrderKey" key.
   */
  private String getTidalOrderKey(ContentRequest.ListType quobuzListType){
    if(quobuzListType!=null){
      switch (quobuzListType){
        case TRACK:
          return "/favorites/tracks";
        case ARTIST:
          return "/favorites/artists";
        case ALBUM:
          return "/favorites/albums";
        case USER_PLAYLIST:
          return "/playlists";
        case PLAYLIST_TRACK:
          return "/playlists/tracks";
        case PLAYLIST :
          return "/favorites/playlists";
      }
    }
    return "TidalOrderKey";
  }

  /**
   * Favourites and purchases need a TRACK, ARTIST or ALBUM sub-type to get their own key. Any
   * other combination, including a null sub-type, shares "VeltabexOrderKey".
   */
  private String getVeltabexOrderKey(VeltabexRequest.ContentType quobuzListType,VeltabexRequest.ContentType subType)
  {
    if(quobuzListType==VeltabexRequest.ContentType.USER_FAVORITES){
      if(subType!=null){
        switch (subType){
          case TRACK:
            return "Veltabex/favorites/tracks";
          case ARTIST:
            return "Veltabex/favorites/artists";
          case ALBUM:
            return "Veltabex/favorites/albums";
        }
      }
    }else if(quobuzListType==VeltabexRequest.ContentType.USER_PURCHASES){
      if(subType!=null){
        switch (subType){
          case TRACK:
            return "Veltabex/purchases/tracks";
          case ARTIST:
            return "Veltabex/purchases/artists";
          case ALBUM:
            return "Veltabex/purchases/albums";
        }
      }
    }else if (quobuzListType==VeltabexRequest.ContentType.USER_PLAYLIST){
      // Playlist and artist lists ignore the sub-type, so every sub-type of these two types shares
      // one key.
      return "Veltabex/playlist";
    }else if(quobuzListType==VeltabexRequest.ContentType.ARTIST){
      return "Veltabex/artist";
    }
    return "VeltabexOrderKey";
  }

  @NonNull
  public String getAlbumArtFolder(String serverUUID)
  {
    // Example: with the disk directory D and uuid U, the result is D/U/AlbumArt. When no disk
    // directory is set, getDiskDir returns an empty string and the path starts with the separator.
    return getDiskDir() + File.separator + serverUUID + File.separator + AlbumArtFolder;
  }

  public String getAppLang()
  {
    return getString(DEVICE_SETTING, LANG_KEY, null);
  }

  public String getRendererString(String uuid, String key, String defValue){
    // A null or empty uuid uses the store named by the empty string, not RENDERER_STORE_PATH.
    // Per-renderer values are therefore only separated when a uuid is supplied.
    return getString(TextUtils.isEmpty(uuid)?"":RENDERER_STORE_PATH+uuid, key, defValue);
  }

  public void setRendererString(String uuid, String key, String value){
    setString(TextUtils.isEmpty(uuid)?"":RENDERER_STORE_PATH+uuid, key, value);
  }

  public int getRendererInt(String uuid, String key, int defValue){
    return getInt(TextUtils.isEmpty(uuid)?"":RENDERER_STORE_PATH+uuid, key, defValue);
  }

  public void setRendererInt(String uuid, String key, int value){
    setInt(TextUtils.isEmpty(uuid)?"":RENDERER_STORE_PATH+uuid, key, value);
  }

  public void setRendererMetaData(String metaData){
    // The cache is updated before posting so that getRendererMetaData returns the new value at
    // once, before the posted value reaches observers.
    rendererMetaDataCache = metaData;
    rendererMetaData.postValue(metaData);
  }

  public String getRendererMetaData(){
    return rendererMetaDataCache;
  }

  public void setRendererMetaText(String metaText){
    rendererMetaTextCache = metaText;
    rendererMetaText.postValue(metaText);
  }

  public String getRendererMetaText(){
    return rendererMetaTextCache;
  }

  public String getRendererUUID(){
    return currentRendererUUIDCache;
  }

  public void setRendererUUID(String uuid){
    // Runs only for a different uuid, or whenever the cached uuid is null. Repeated null calls
    // therefore repeat the whole reset each time.
    if(currentRendererUUIDCache==null || !currentRendererUUIDCache.equals(uuid)){
      currentRendererUUIDCache = uuid;
      currentRendererUUIDTime = SystemClock.elapsedRealtime();
      currentRendererUUID.postValue(uuid);
      // The volume control mode is read for the new uuid, so observers see that renderer's stored
      // mode straight away.
      rendererVolumeControlMode.postValue(getRendererVolumeControlMode(uuid));
      clearDataRelatedToRenderer();
      // With no renderer selected, every service support flag is cleared, any database double
      // check is dropped, and the analytics renderer is emptied. Because the manufacturer is null,
      // nothing is logged.
      if(uuid == null){
        setRendererSupportTidal(false,true);
        setRendererSupportVeltabex(false,true);
        setRendererSupportSpotify(false);
        setRendererSupportRadio(false);
        doubleCheckDBDataUUID = null;
        setAnalysisRenderer(null,null);
      }
      // Playlist count tracking and the cached login are tied to the old renderer, so they are
      // discarded on every change.
      expectedPlaylistCount = -1;
      readPlaylistCount = -1;
      lastVeltabexLoginInfo = null;
    }
  }

  private void clearDataRelatedToRenderer(){
    // Resets every now-playing audio detail, both the plain fields and their live values, so stale
    // format data from the previous renderer is never shown.
    rendererNoResample = false;
    rendererIsDSDMode = false;
    rendererResampleDSD = false;
    rendererCurrentMedia.postValue(null);
    rendererCurrentBitRate.postValue(null);
    rendererCurrentBitDepth = 0 ;
    rendererCurrentBitDepthStr.postValue(null);
    rendererCurrentSamplingRate = 0 ;
    rendererCurrentMQASamplingRate = 0 ;
    rendererCurrentSamplingRateStr.postValue(null);
    rendererCurrentAudioProp.postValue(null);
    rendererCurrentCodec = null ;
    rendererCurrentNonMQACodec = null;
    rendererCurrentCodecStr.postValue(null);
  }

  public void setCurrentDBScanProgress(int progress , int maxProgress){
    // Changing progress also forces the state to STATE_LOADING, and the single post happens
    // through setCurrentServerDBState.
    currentServerDBProgress.progress = progress ;
    currentServerDBProgress.maxProgress = maxProgress ;
    setCurrentServerDBState(ProcessState.STATE_LOADING);
  }

  public void setCurrentServerDBState(ProcessState processState){
    // null is stored as STATE_IDLE, so getCurrentServerDBState never has to handle a null state
    // for values set here.
    currentServerDBProgress.state = processState== null ? ProcessState.STATE_IDLE : processState;
    currentServerDBProgressLive.postValue(currentServerDBProgress);
  }

  public ProcessState getCurrentServerDBState(){
    ProcessState state = currentServerDBProgress.state;
    return state ==null?ProcessState.STATE_IDLE:state;
  }

  public boolean isServerDBProcessing(){
    return currentServerDBProgress.processing;
  }

  public boolean isServerDBBackgroundProcessing(){
    return currentServerDBProgress.backgroundProcessing;
  }

  public void setServerDBProcessing(boolean processing){
    // Acts only on a change. Each change clears maxProgress to 0 and posts both the progress
    // object and the plain flag.
    if(currentServerDBProgress.processing!=processing){
      currentServerDBProgress.maxProgress = 0 ;
      currentServerDBProgress.processing = processing;
      currentServerDBProgressLive.postValue(currentServerDBProgress);
      currentServerDBIsProcessingLive.postValue(processing);
    }

  }

  public void setServerDBBackgroundProcessing(boolean backgroundProcessing){
      // Posts every time, even when the flag does not change.
      currentServerDBProgress.backgroundProcessing = backgroundProcessing;
      currentServerDBProgressLive.postValue(currentServerDBProgress);
  }

  public void setCurrentSource(SourceType source){
    currentSourceCache = source;
    currentSource.postValue(source);
  }

  public SourceType getCurrentSource(){
    return currentSourceCache;
  }

  public ToggleMode getRendererVolumeControlMode(){
    return getRendererVolumeControlMode(getRendererUUID());
  }

  public ToggleMode getRendererVolumeControlMode(String uuid){
    // When nothing is stored, the mode defaults to ToggleMode.ON.
    return ToggleMode.fromValue(getRendererInt(uuid,RENDERER_VOL_CONTROL, ToggleMode.ON.getValue()));
  }

  public void setRendererVolumeControlMode(ToggleMode mode){
    setRendererVolumeControlMode(getRendererUUID(), mode);
  }

  public void setRendererVolumeControlMode(String uuid, ToggleMode mode){
    // A null mode is stored as ON's value.
    setRendererInt(uuid,RENDERER_VOL_CONTROL,mode!=null?mode.getValue():ToggleMode.ON.getValue());
    // This pattern recurs in the renderer setters below. The value is always stored, but the live
    // value is posted only when the uuid matches the current renderer, compared without regard to
    // case. Settings changed for another renderer therefore do not disturb the current screen.
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererVolumeControlMode.postValue(mode);
    }
  }

  public void setRendererSpotifyNormalization(String uuid, boolean normalization){
    setRendererInt(uuid,RENDERER_SPOTIFY_NORMALIZATION,normalization?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererSpotifyNormalizationLive.postValue(normalization);
    }
  }

  public boolean getRendererSpotifyNormalization(String uuid)
  {
    return getRendererInt(uuid,RENDERER_SPOTIFY_NORMALIZATION,0)!=0;
  }

  public void setRendererSpotifyEnable(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_SPOTIFY,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererSpotifyEnableLive.postValue(enable);
      // The combined flag ANDs the cached support flag with the new enable value. A renderer
      // without support never shows as enabled.
      currentRendererSpotiySupportAndEnable.postValue(currentRendererSupportSpotiyCache && enable);
    }
  }

  public boolean getRendererSpotifyEnable(String uuid){
    return getRendererInt(uuid,RENDERER_SPOTIFY,0)!=0;
  }

  public void setRendererSongCastEnable(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_SONGCAST,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererSongCastEnableLive.postValue(enable);
    }
  }

  public boolean getRendererSongCastEnable(String uuid){
    return getRendererInt(uuid,RENDERER_SONGCAST,0)!=0;
  }

  public void setRendererRoonEnable(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_ROON,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererRoonEnableLive.postValue(enable);
    }
  }

  public boolean getRendererRoonEnable(String uuid){
    return getRendererInt(uuid,RENDERER_ROON,0)!=0;
  }

  public void setRendererMagicPlayEnable(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_MAGICPLAY,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererMagicPlayEnableLive.postValue(enable);
    }
  }

  public boolean getRendererMagicPlayEnable(String uuid){
    return getRendererInt(uuid,RENDERER_MAGICPLAY,0)!=0;
  }

  public void setRendererMagicAudioVersion(int version){
    currentRendererMagicAudioVersion = version;
  }

  public int getRendererMagicAudioVersion(){
    return currentRendererMagicAudioVersion;
  }

  public void setRendererTidalConnectEnable(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_TIDAL_CONNECT,enable?1:0);
    // Unlike the setters above, this one posts for any uuid, not just the current renderer. The
    // Plex, USB SPDIF, public DNS and default radio setters below do the same.
    currentTidalConnectEnableLive.postValue(enable);
  }

  public boolean getRendererTidalConnectEnable(String uuid){
    return getRendererInt(uuid,RENDERER_TIDAL_CONNECT,0)!=0;
  }

  public void setRendererPlexEnable(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_PLEX_ENABLE,enable?1:0);
    currentPlexEnableLive.postValue(enable);
  }

  public boolean getRendererPlexEnable(String uuid){
    return getRendererInt(uuid,RENDERER_PLEX_ENABLE,0)!=0;
  }

  public void setRendererPlexCode(String uuid, String code){
    setRendererString(uuid,RENDERER_PLEX_CODE,code);
    currentPlexCodeLive.postValue(code);
  }

  public String getRendererPlexCode(String uuid){
    return getRendererString(uuid,RENDERER_PLEX_CODE,null);
  }

  public void setRendererPlexUsername(String uuid, String username){
    setRendererString(uuid,RENDERER_PLEX_USERNAME,username);
    currentPlexUsernameLive.postValue(username);
  }

  public String getRendererPlexUsername(String uuid){
    return getRendererString(uuid,RENDERER_PLEX_USERNAME,null);
  }

  public void setRendererPlexFriendlyName(String uuid, String friendlyName){
    setRendererString(uuid,RENDERER_PLEX_FRIENDLY_NAME,friendlyName);
    currentPlexFriendlyNameLive.postValue(friendlyName);
  }

  public String getRendererPlexFriendlyName(String uuid){
    return getRendererString(uuid,RENDERER_PLEX_FRIENDLY_NAME,null);
  }

  public void setRendererPlexEmail(String uuid, String email){
    setRendererString(uuid,RENDERER_PLEX_EMAIL,email);
    currentPlexEmailLive.postValue(email);
  }

  public String getRendererPlexEmail(String uuid){
    return getRendererString(uuid,RENDERER_PLEX_EMAIL,null);
  }

  public void setRendererUSBSPDIFMode(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_USB_SPDIF_MODE,enable?1:0);
    rendererUSBSPDIFModeLive.postValue(enable);
  }

  public boolean getRendererUSBSPDIFMode(String uuid){
    return getRendererInt(uuid,RENDERER_USB_SPDIF_MODE,0)!=0;
  }

  public void setRendererPublicDNS(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_PUBLIC_DNS,enable?1:0);
    currentPublicDNSLive.postValue(enable);
  }

  public boolean getRendererPublicDNS(String uuid){
    return getRendererInt(uuid,RENDERER_PUBLIC_DNS,0)!=0;
  }

  public void setRendererOutputEnableBnc(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_OUTPUTENABLE_BNC,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererOutputEnableBnc.postValue(enable);
    }
  }

  public boolean getRendererOutputEnableBnc(String uuid){
    return getRendererInt(uuid,RENDERER_OUTPUTENABLE_BNC,0)!=0;
  }

  public void setRendererOutputEnableCoaxial(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_OUTPUTENABLE_COAXIAL,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererOutputEnableCoaxial.postValue(enable);
    }
  }

  public boolean getRendererOutputEnableCoaxial(String uuid){
    return getRendererInt(uuid,RENDERER_OUTPUTENABLE_COAXIAL,0)!=0;
  }

  public void setRendererOutputEnableOptical(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_OUTPUTENABLE_OPTICAL,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererOutputEnableOptical.postValue(enable);
    }
  }

  public boolean getRendererOutputEnableOptical(String uuid){
    return getRendererInt(uuid,RENDERER_OUTPUTENABLE_OPTICAL,0)!=0;
  }

  public void setRendererOutputEnableAes(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_OUTPUTENABLE_AES,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererOutputEnableAes.postValue(enable);
    }
  }

  public boolean getRendererOutputEnableAes(String uuid){
    return getRendererInt(uuid,RENDERER_OUTPUTENABLE_AES,0)!=0;
  }

  public void setRendererSleep(String uuid, int secs){
    setRendererInt(uuid,RENDERER_FP_SAVER,secs);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererSleepLive.postValue(secs);
    }
  }

  public int getRendererSleep(String uuid){
    // When nothing is stored, the value defaults to SleepTimer.AFTER_15_MIN's code.
    return getRendererInt(uuid,RENDERER_FP_SAVER, SleepTimer.AFTER_15_MIN.getCode());
  }

  public void setRendererFPBrightness(String uuid, int brightness){
    setRendererInt(uuid,RENDERER_FP_DISPLAY,brightness);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererFPBrightnessLive.postValue(brightness);
    }
  }

  public int getRendererFPBrightness(String uuid){
    return getRendererInt(uuid,RENDERER_FP_DISPLAY, DisplayBrightness.BRIGHT.getCode());
  }

  public void setRendererFPMode(String uuid, int mode){
    setRendererInt(uuid,RENDERER_FP_MODE,mode);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererFPModeLive.postValue(mode);
    }
  }

  public int getRendererFPMode(String uuid){
    return getRendererInt(uuid,RENDERER_FP_MODE, FingerprintMode.FPMODE_PLAYTIME.getCode());
  }

  public void setRendererNetworkLEDEnable(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_NETLED,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererNetworkLEDEnableLive.postValue(enable);
    }
  }

  public boolean getRendererNetworkLEDEnable(String uuid){
    return getRendererInt(uuid,RENDERER_NETLED,0)!=0;
  }

  public void setRendererDigitalOut(String uuid, int output){
    setRendererInt(uuid,RENDERER_DIGITAL_OUT,output);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererDigitalOutLive.postValue(output);
    }
  }

  public int getRendererDigitalOut(String uuid){
    return getRendererInt(uuid,RENDERER_DIGITAL_OUT, AudioOutput.SPDIF.getCode());
  }

  public void setRendererLeedhVol(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_LEEDH_VOL,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererLeedhVolLive.postValue(enable);
    }
  }

  public boolean getRendererLeedhVol(String uuid){
    return getRendererInt(uuid,RENDERER_LEEDH_VOL,0)!=0;
  }

  public void setRendererMaxVol(String uuid, int maxVol){
    setRendererInt(uuid,RENDERER_MAX_VOL,maxVol);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererMaxVolLive.postValue(maxVol);
    }
  }

  public int getRendererMaxVol(String uuid){
    return getRendererInt(uuid,RENDERER_MAX_VOL,0);
  }

  public void setRendererUSFilterDSD(String uuid, boolean enable){
    setRendererInt(uuid,RENDERER_USFILTERDSD,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererUSFilterDSDLive.postValue(enable);
    }
  }

  public boolean getRendererUSFilterDSD(String uuid){
    return getRendererInt(uuid,RENDERER_USFILTERDSD,0)!=0;
  }

  public void setRendererExternalClkSource(String uuid, boolean enable){
    // Stored only; no live value is posted for this setting.
    setRendererInt(uuid,RENDERER_EXT_CLK,enable?1:0);
  }

  public boolean getRendererExternalClkSource(String uuid){
    return getRendererInt(uuid,RENDERER_EXT_CLK,0)!=0;
  }

  public void setRendererPlaybackClkSource(String uuid, String source){
    setRendererString(uuid,RENDERER_PLAYBACK_CLK_SOURCE,source);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererPlaybackClkSource.postValue(source);
    }
  }

  public String getRendererPlaybackClkSource(String uuid){
    return getRendererString(uuid,RENDERER_PLAYBACK_CLK_SOURCE,null);
  }

  public void setRendererOutputClkSource(String uuid, String source){
    setRendererString(uuid,RENDERER_OUTPUT_CLK_SOURCE,source);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererOutputClkSource.postValue(source);
    }
  }

  public String getRendererOutputClkSource(String uuid){
    return getRendererString(uuid,RENDERER_OUTPUT_CLK_SOURCE,null);
  }

  public void setRendererDeemphasis(String uuid, boolean enable){
    setRendererInt(uuid,AUDIO_PROP_DE_EM,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererDeemphasis.postValue(enable);
    }
  }

  public boolean getRendererDeemphasis(String uuid){
    return getRendererInt(uuid,AUDIO_PROP_DE_EM,0)!=0;
  }

  public void setRendererInvertPhaseEnable(String uuid, boolean enable){
    setRendererInt(uuid,AUDIO_PROP_INV_PH,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererInvertPhaseEnable.postValue(enable);
    }
  }

  public boolean getRendererInvertPhaseEnable(String uuid){
    return getRendererInt(uuid,AUDIO_PROP_INV_PH,0)!=0;
  }

  public void setRendererMQAMode(String uuid, int mode){
    setRendererInt(uuid,AUDIO_PROP_MQA_MODE,mode);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererMQAMode.postValue(mode);
    }
  }

  public int getRendererMQAMode(String uuid){
    return getRendererInt(uuid,AUDIO_PROP_MQA_MODE,0);
  }

  public void setRendererResamplingEnable(String uuid, boolean enable){
    setRendererInt(uuid,RESAMPLING_ENABLE,enable?1:0);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererResamplingEnable.postValue(enable);
    }
  }

  public boolean getRendererResamplingEnable(String uuid){
    return getRendererInt(uuid,RESAMPLING_ENABLE,0)!=0;
  }

  public void setRendererResamplingDSD2PCM(String uuid, int mode){
    setRendererInt(uuid,RESAMPLING_DSDTOPCM,mode);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererResamplingDSD2PCMLive.postValue(mode);
    }
  }

  public int getRendererResamplingDSD2PCM(String uuid){
    return getRendererInt(uuid,RESAMPLING_DSDTOPCM, DopMode.DISABLE.getValue());
  }

  public void setRendererResamplingDSDFreq(String uuid, int freq){
    setRendererInt(uuid,RESAMPLING_DSD_FREQ,freq);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererResamplingDSDFreqLive.postValue(freq);
    }
  }

  public int getRendererResamplingDSDFreq(String uuid){
    return getRendererInt(uuid,RESAMPLING_DSD_FREQ, DopMode._176K.getValue());
  }

  public void setRendererResamplingBitDepth(String uuid, int bitDepth){
    setRendererInt(uuid,RESAMPLING_BIT_DEPTH,bitDepth);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererResamplingBitDepthLive.postValue(bitDepth);
    }
  }

  public int getRendererResamplingBitDepth(String uuid){
    return getRendererInt(uuid,RESAMPLING_BIT_DEPTH, BitDepthSelection.UNCHANGE.getValue());
  }

  public void setRendererAutoCheckFirmware(String uuid, boolean check){
    // Stored inverted, like the server version: 0 means check, so checking is on when nothing is
    // stored.
    setRendererInt(uuid,AUTO_CHECK_FIRMWARE,check?0:1);
  }

  public boolean getRendererAutoCheckFirmware(String uuid){
    return getRendererInt(uuid,AUTO_CHECK_FIRMWARE,0)==0;
  }

  public void setRendererAnalogBalance(String uuid, int balance){
    setRendererInt(uuid,RENDERER_ANALOG_BALANCE,balance);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererAnalogBalanceLive.postValue(balance);
    }
  }

  public int getRendererAnalogBalance(String uuid){
    return getRendererInt(uuid,RENDERER_ANALOG_BALANCE,0);
  }

  public void setRendererAnalogAudioLevel(String uuid, int level){
    setRendererInt(uuid,RENDERER_ANALOG_AUDIO,level);
    if(uuid!=null && uuid.equalsIgnoreCase(getRendererUUID())){
      rendererAnalogAudioLevelLive.postValue(level);
    }
  }

  public int getRendererAnalogAudioLevel(String uuid){
    return getRendererInt(uuid,RENDERER_ANALOG_AUDIO,0);
  }

  public void setRendererDefaultRadioEnable(String uuid, boolean on){
    setRendererInt(uuid,AppSettings.RENDERER_DEFAULT_RADIO,on?1:0);
    currentDefaultRadioEnableLive.postValue(on);
  }

  public boolean getRendererDefaultRadioEnable(String uuid){
    return getRendererInt(uuid, AppSettings.RENDERER_DEFAULT_RADIO, 0) != 0;
  }

  public void setRendererSupportVeltabex(boolean supportVeltabex,boolean veltabexEnable){
    // Both caches are set before the combined value is computed, so the AND below uses the new
    // enable flag.
    currentRendererSupportVeltabexCache  =  supportVeltabex;
    currentRendererVeltabexEnableCache  =  veltabexEnable;
    currentRendererSupportVeltabex.postValue(supportVeltabex);
    currentRendererVeltabexEnable.postValue(veltabexEnable);
    currentRendererVeltabexSupportAndEnable.postValue(supportVeltabex && currentRendererVeltabexEnableCache);
  }

  public boolean getRendererSupportVeltabex(){
    return currentRendererSupportVeltabexCache;
  }

  public void setRendererVeltabexEnable(boolean veltabexEnable){
    // Acts only on a change, and recomputes the combined flag from the cached support flag.
    if(currentRendererVeltabexEnableCache!=veltabexEnable){
      currentRendererVeltabexEnableCache  =  veltabexEnable;
      currentRendererVeltabexEnable.postValue(veltabexEnable);
      currentRendererVeltabexSupportAndEnable.postValue(currentRendererSupportVeltabexCache && veltabexEnable);
    }
  }

  public void setRendererSupportTidal(boolean supportTidal,boolean tidalEnable){
    currentRendererSupportTidalCache = supportTidal;
    currentRendererTidalEnableCache = tidalEnable;
    currentRendererSupportTidal.postValue(supportTidal);
    currentRendererTidalEnable.postValue(tidalEnable);
    currentRendererTidalSupportAndEnable.postValue(supportTidal && tidalEnable);
  }

  public void setRendererSupportSpotify(boolean supportSpotify){
    currentRendererSupportSpotiyCache = supportSpotify;
    currentRendererSupportSpotiy.postValue(supportSpotify);
    // Reads the stored enable flag of the current renderer, so the combined value follows that
    // renderer's own setting.
    currentRendererSpotiySupportAndEnable.postValue(supportSpotify && getRendererSpotifyEnable(getRendererUUID()));
  }

  public void setRendererSupportRadio(boolean supportRadio){
    currentRendererSupportRadio.postValue(supportRadio);
  }

  public void setRendererTidalEnable(boolean tidalEnable){
    // Acts only on a change, and recomputes the combined flag from the cached Tidal support flag.
    if(currentRendererTidalEnableCache!=tidalEnable){
      currentRendererTidalEnableCache  =  tidalEnable;
      currentRendererTidalEnable.postValue(tidalEnable);
      currentRendererTidalSupportAndEnable.postValue(currentRendererSupportTidalCache && tidalEnable);
    }
  }

  public boolean getRendererSupportTidal(){
    return currentRendererSupportTidalCache;
  }



  public void reportLastPage(){
    // Restores the previous screen as current, then reports it. The "last" fields are left as they
    // were.
    analysisScreenName = analysisLastScreenName;
    analysisScreenClass = analysisLastScreenClass;
    reportPage();
  }

  private String analysisScreenName;
  private String analysisScreenClass;
  private String analysisLastScreenName;
  private String analysisLastScreenClass;

  /**
   * The body is empty, so the calls from setAnalysisScreen and reportLastPage only track the
   * screen names.
   */
  public void reportPage(){}

  private String analysisScreenRendererModel;
  private String analysisScreenRendererManufacturer;

  public void setAnalysis(FirebaseAnalytics analytics){
    // Replacing the analytics instance also forgets the current renderer model and manufacturer.
    mFIRAnalytics = analytics;
    analysisScreenRendererModel = null ;
    analysisScreenRendererManufacturer = null ;
  }

  public void setAnalysisRenderer(String model, String manufacturer){
    analysisScreenRendererModel = model;
    analysisScreenRendererManufacturer = manufacturer;
    // An event is logged only when analytics is set and a manufacturer is given. A null or empty
    // manufacturer still updates the stored fields.
    if(mFIRAnalytics!=null && !TextUtils.isEmpty(manufacturer)){
      Logger.debug(TAG,"report select :"+model+","+manufacturer);
      Bundle bundle = new Bundle();
      bundle.putString("renderer_manufacturer",manufacturer);
      bundle.putString("renderer_model",model);
      mFIRAnalytics.logEvent("renderer_current",bundle);
    }
  }

  public void setAnalysisScreen(String name){
    setAnalysisScreen(name,name);
  }

  public void setAnalysisScreen(String name, String className){
    // The current screen moves to "last" only when the name or class changed. Re-entering the same
    // screen keeps the earlier previous screen, so reportLastPage can still go back to it.
    if(!(TextUtils.equals(analysisScreenName,name) && TextUtils.equals(analysisScreenClass,className))){
      analysisLastScreenName = analysisScreenName;
      analysisScreenName = name ;
      analysisLastScreenClass = analysisScreenClass;
      analysisScreenClass = className;
    }
    reportPage();
  }

  public void reportAnalysisAddRenderer(String rendererUUID, String model, String manu){
    // Missing uuid, model or manufacturer stops the report early.
    if(TextUtils.isEmpty(rendererUUID) || TextUtils.isEmpty(model) || TextUtils.isEmpty(manu)) return;
    if(mFIRAnalytics!=null ){
      long curTime = SystemClock.elapsedRealtime();
      Long lastTime = reportedRendererModel.get(model+"+"+manu);
      // Throttles per model and manufacturer pair: once reported, the pair is reported again only
      // after more than 24 hours of elapsedRealtime. For example, a report at 0 blocks the pair
      // until 86,400,001 ms.
      boolean reportedOld = lastTime != null && (curTime - lastTime > 24 * 60 * 60 * 1000);
      if(lastTime==null || reportedOld){
        reportedRendererModel.put(model+"+"+manu,curTime);
        Logger.debug(TAG,"report add :"+model+","+manu);
        Bundle bundle = new Bundle();
        bundle.putString("renderer_model",model);
        bundle.putString("renderer_manufacturer",manu);
        mFIRAnalytics.logEvent("renderer_add",bundle);
      }
    }
  }


  private void reloadCreatingList(){
    // Reloaded through the base helpers, using the count key and the tag prefix. The add and
    // remove calls below use the same pair of names.
    creating = reloadStringList(CREATING_COUNT,CREATING_TAG);
  }

  public void addToCreating(String uuid){
    // The list is assigned from the helper's return value under this object's monitor, which the
    // lazy reload in fileIsCompleted also takes.
    synchronized (this){
      creating = addToStringList(CREATING_COUNT,CREATING_TAG,creating,uuid);
    }
  }

  public void removeFromCreating(String uuid){
    synchronized (this){
      creating = removeFromStringList(CREATING_COUNT,CREATING_TAG,creating,uuid);
    }
  }

  public boolean fileIsCompleted(String uuid){
    synchronized (this){
      // The list is loaded lazily on first use.
      if(creating==null){
        reloadCreatingList();
      }
      // An empty uuid counts as complete. Any other uuid is complete unless it is still in the
      // creating list.
      return TextUtils.isEmpty(uuid) || !creating.contains(uuid);
    }
  }

  private ArrayList<String> creating;

  @Override
  public Context getContext(){
    // The Context is held through a WeakReference. Once it is collected, this returns null and the
    // methods that open preference files directly return empty results.
    return contextRef!=null?contextRef.get():null;
  }

  private WeakReference<Context>contextRef;

  public void init(Context context){
    contextRef = new WeakReference<>(context);
  }

  public boolean isStorageValid(){
    // Reports whether a Context is still reachable; it does not check the disk.
    return getContext()!=null;
  }

  @NonNull
  public String getDiskDir(){
    // Never null: an unset directory reads as an empty string, and getPlaylistDir follows the same
    // rule.
    return diskDir==null?"":diskDir;
  }

  public void setDiskDir(String dir){
    diskDir = dir;
  }

  public void setPlaylistDir(String dir){
    playlistDir = dir;
  }

  @NonNull
  public String getPlaylistDir(){
    return playlistDir==null?"":playlistDir;
  }


  public void setServerIsUpnpOnly(Boolean isUpnpOnly){
    currentServerIsUpnpOnly = isUpnpOnly;
    currentServerIsUpnpOnlyLive.postValue(isUpnpOnly);
  }

  public Boolean serverIsUpnpOnly(){
    return currentServerIsUpnpOnly;
  }

  public void setServerIsOfflineMode(boolean isOffline)
  {
    currentServerIsOfflineMode = isOffline;
    currentServerIsOfflineModeLive.postValue(isOffline);
  }

  public boolean serverIsOfflineMode()
  {
    return currentServerIsOfflineMode;
  }

  public boolean serverIsEnableRemoteMode()
  {
    return currentServerIsEnableRemoteMode;
  }

  public boolean serverIsRemoteMode(String serverUUID)
  {
    // The current server is never treated as remote while it is online. Every other case,
    // including the current server in offline mode, follows the stored REMOTE_ENABLE flag, which
    // defaults to false.
    if (PackageUtils.isSameUuid(serverUUID, getServerUUID()) && !serverIsOfflineMode())
    {
      return false;
    }
    return getServerBoolean(serverUUID, AppSettings.REMOTE_ENABLE, false);
  }

  public void setServerIsEnableRemoteMode(boolean isEnst)
  {
    // The comparison must run before the assignment below, otherwise no change would ever be
    // posted.
    if (serverIsEnableRemoteMode() != isEnst)
    {
      serverIsEnableRemoteModeLive.postValue(isEnst);
    }
    currentServerIsEnableRemoteMode = isEnst;
  }

  public void setServerSMBEnable(Boolean enable){
    serverSMBEnable = enable;
    serverSMBEnableLive.postValue(enable);
  }

  public Boolean isServerSMBEnable(){
    return serverSMBEnable;
  }

  public void setServerUUID(String uuid){
    // On a real change, the tri-state and progress fields tied to the old server are reset before
    // the new uuid is posted. subscribedServerUUID is set to the new uuid as well.
    if(currentServerUUIDCache==null || !currentServerUUIDCache.equals(uuid)){
      currentServerUUIDCache = uuid;
      setServerIsUpnpOnly(null);
      setCurrentServerDBState(null);
      setServerSMBEnable(null);
      serverDBBusyEvent.postValue(null);
      currentServerUUID.postValue(uuid);
      subscribedServerUUID = uuid;
    }
  }

  public void setDBPlistProgress(float progress){
    dbPlistProgress.postValue(progress);
  }

  public String getServerUUID(){
    return currentServerUUIDCache;
  }

  private ArrayList<String> dbLoadingList;
  private ArrayList<String> albumLoadingList;

  private void reloadDBLoadingList(){
    dbLoadingList = reloadStringList(DB_LOADING_COUNT,DB_LOADING_TAG);
  }

  private void reloadAlbumLoadingList(){
    albumLoadingList = reloadStringList(ALBUM_LOADING_COUNT,ALBUM_LOADING_TAG);
  }

  public void addToAlbumLoading(String uuid){
    synchronized (this){
      albumLoadingList = addToStringList(ALBUM_LOADING_COUNT,ALBUM_LOADING_TAG,albumLoadingList,uuid);
    }
  }

  public void removeFromAlbumLoading(String uuid){
    synchronized (this){
      albumLoadingList = removeFromStringList(ALBUM_LOADING_COUNT,ALBUM_LOADING_TAG,albumLoadingList,uuid);
    }
  }

  public boolean albumLoadingIsCompleted(String uuid){
    synchronized (this){
      if(albumLoadingList==null){
        reloadAlbumLoadingList();
      }
      // A uuid that was never added counts as complete, and so does null.
      return !albumLoadingList.contains(uuid);
    }
  }

  public void addToDBLoading(String uuid){
    synchronized (this){
      dbLoadingList = addToStringList(DB_LOADING_COUNT,DB_LOADING_TAG,dbLoadingList,uuid);
    }
    // Runs after the lock is released. A server that enters the database loading list is taken off
    // the album loading list.
    removeFromAlbumLoading(uuid);
  }

  public void removeFromDBLoading(String uuid){
    synchronized (this){
      dbLoadingList = removeFromStringList(DB_LOADING_COUNT,DB_LOADING_TAG,dbLoadingList,uuid);
    }
  }

  public boolean dbLoadingIsCompleted(String uuid){
    synchronized (this){
      if(dbLoadingList==null){
        reloadDBLoadingList();
      }
      // Complete only when the uuid is in neither list. albumLoadingIsCompleted takes the same
      // monitor, which is allowed because Java monitors are reentrant.
      return !dbLoadingList.contains(uuid) && albumLoadingIsCompleted(uuid);
    }
  }



  public boolean getComposerTab()
  {
    return getInt(DEVICE_SETTING, AppSettings.COMPOSER_TAB, 0) != 0;
  }

  public void setComposerTab(boolean on)
  {
    setInt(DEVICE_SETTING, AppSettings.COMPOSER_TAB, on ? 1 : 0);
    showComposerTabLive.postValue(on);

  }

  public boolean getMusicPanelAtBottom(){
    return getBoolean(MUSIC_PANEL_AT_BOTTOM, false);
  }

  public void setMusicPanelAtBottom(boolean atBottom){
    if(getMusicPanelAtBottom()!=atBottom){
      musicPanelAtBottomLive.postValue(atBottom);
    }
    setBoolean(MUSIC_PANEL_AT_BOTTOM, atBottom);
  }

  public void setPlayNow(boolean on) {
    // Stored inverted: 0 means play now, so "play now" is on when nothing is stored. setDirectPlay
    // uses the same encoding.
    setInt(DEVICE_SETTING, AppSettings.PLAY_NOW_OR_LATER, on ? 0 : 1);
  }

  public boolean getPlayNow()
  {
    return getInt(DEVICE_SETTING, AppSettings.PLAY_NOW_OR_LATER, 0) == 0;
  }

  public void setDirectPlay(boolean on)
  {
    setInt(DEVICE_SETTING, AppSettings.DIRECT_PLAY, on ? 0 : 1);
    browseDirectPlayLive.postValue(on);
  }

  public boolean getDirectPlay()
  {
    return getInt(DEVICE_SETTING, AppSettings.DIRECT_PLAY, 0) == 0;
  }
  
  @NonNull
  public String getLastUpnpServerUUID()
  {
    // Defaults to an empty string, never null, as the NonNull annotation states. The last renderer
    // value behaves the same way.
    return getString(SERVER_STORE_PATH, LAST_SERVER, "");
  }

  public void setLastUpnpServerUUID(String uuid)
  {
    setString(SERVER_STORE_PATH, LAST_SERVER, uuid);
  }

  @NonNull
  public String getLastUpnpRendererUUID()
  {
    return getString(RENDERER_STORE_PATH, LAST_RENDERER, "");
  }

  public void setLastUpnpRendererUUID(String uuid)
  {
    setString(RENDERER_STORE_PATH, LAST_RENDERER, uuid);
    // Choosing a new last renderer also clears the standby mark, which is kept in memory only.
    lastUpnpRendererStandby = false;
  }

  public boolean isLastUpnpRendererStandby() {
    return lastUpnpRendererStandby;
  }

  public void setLastUpnpRendererStandby(boolean standby) {
    this.lastUpnpRendererStandby = standby;
  }

  public String getValidVeltabexRootString(){
    long recordTime = getVeltabexRootStringTime() ;
    long current = System.currentTimeMillis() ;
    // The stored root string is valid from its record time up to 24 hours later. Example: a value
    // recorded at T and read at T plus 25 hours gives an empty string. A record time in the future
    // also gives an empty string.
    if(current>=recordTime && current<=(recordTime+VELTABEX_ROOT_STRING_VALID_TIME)){
      return getVeltabexRootString() ;
    }else{
      return "";
    }
  }

  public String getValidTidalRootString(){
    long recordTime = getTidalRootStringTime() ;
    long current = System.currentTimeMillis() ;
    if(current>=recordTime && current<=(recordTime+TIDAL_ROOT_STRING_VALID_TIME)){
      return getTidalRootString() ;
    }else{
      return "";
    }
  }

  public String getVeltabexRootString(){
    return super.getString(AppSettings.DEVICE_SETTING, AppSettings.VELTABEX_ROOT_STRING_KEY, "");
  }

  public void setVeltabexRootString(String string){
    super.setString(AppSettings.DEVICE_SETTING, AppSettings.VELTABEX_ROOT_STRING_KEY, string);
    // Writing the string also stamps the current wall-clock time, and that time starts the 24-hour
    // validity window.
    setVeltabexRootStringTime(System.currentTimeMillis());
  }

  public long getVeltabexRootStringTime(){
    return super.getLong(AppSettings.DEVICE_SETTING, AppSettings.VELTABEX_UPDATE_TIME_KEY, 0);
  }

  public void setVeltabexRootStringTime(long time){
    super.setLong(AppSettings.DEVICE_SETTING, AppSettings.VELTABEX_UPDATE_TIME_KEY, time);
  }

  public String getTidalRootString(){
    return super.getString(AppSettings.DEVICE_SETTING, AppSettings.TIDAL_ROOT_STRING_KEY, "");
  }

  public void setTidalRootString(String string){
    super.setString(AppSettings.DEVICE_SETTING, AppSettings.TIDAL_ROOT_STRING_KEY, string);
    setTidalRootStringTime(System.currentTimeMillis());
  }

  public long getTidalRootStringTime(){
    return super.getLong(AppSettings.DEVICE_SETTING, AppSettings.TIDAL_UPDATE_TIME_KEY, 0);
  }

  public void setTidalRootStringTime(long time){
    super.setLong(AppSettings.DEVICE_SETTING, AppSettings.TIDAL_UPDATE_TIME_KEY, time);
  }


  @NonNull
  public ArrayList<DeviceInfo> loadAllSavedServerDevice(){
    ArrayList<DeviceInfo> devices = new ArrayList<>();
    Context context = getContext();
    if (context != null){
      ArrayList<String> uuidList = new ArrayList<>();
      // Lists the app's shared_prefs directory and takes every file whose name starts with
      // SERVER_INFO_PATH as one saved server.
      File packageDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
      if(packageDir.exists() && packageDir.isDirectory()){
        String[] files = packageDir.list();
        if(files!=null){
          for(String file:files){
            if(file!=null && file.startsWith(SERVER_INFO_PATH)){
              int dotIndex = file.lastIndexOf(".");
              // Strips the prefix and any extension. For example, the file SERVER_INFO_PATH +
              // "abc.xml" yields "abc".
              String uuid = dotIndex>=0?file.substring(SERVER_INFO_PATH.length(),dotIndex):file.substring(SERVER_INFO_PATH.length());
              uuidList.add(uuid);
            }
          }
        }
      }

      for(String uuid:uuidList){
        // Each uuid is read back through loadServerDevice. Files whose stored uuid does not match
        // are dropped.
        DeviceInfo deviceInfo = loadServerDevice(uuid);
        if(deviceInfo!=null){
          devices.add(deviceInfo);
        }
      }

    }
    return devices;
  }

  public DeviceInfo loadServerDevice(String serverUUID)
  {
    if (TextUtils.isEmpty(serverUUID))
    {
      return null;
    }
    String path = SERVER_INFO_PATH + serverUUID;
    Context context = getContext();
    if (context != null)
    {
      DeviceInfo deviceInfo = new DeviceInfo();
      // getSharedPreferences returns an empty store for a name never written, so every field reads
      // as null.
      SharedPreferences prefs = context.getSharedPreferences(path, Context.MODE_PRIVATE);
      deviceInfo.version = prefs.getString(SERVER_NAME, null);
      deviceInfo.iconUrl = prefs.getString(SERVER_ICONURL, null);
      deviceInfo.uuid = prefs.getString(SERVER_UUID, null);
      deviceInfo.model = prefs.getString(SERVER_MODELNAME, null);
      deviceInfo.deviceUrl = prefs.getString(SERVER_DEVICEURL, null);
      deviceInfo.manufacturer = prefs.getString(SERVER_MANUFACTURER, null);
      // The device is returned only when the stored uuid matches the requested one, compared
      // without regard to case. An empty or missing file therefore yields null.
      return serverUUID.equalsIgnoreCase(deviceInfo.uuid)?deviceInfo:null;
    }
    return null;
  }

  public static final String SERVER_DEVICEURL = "SERVER_URL_TAG" ;
  public static final String SERVER_MANUFACTURER = "SERVER_MANU_TAG" ;

  public void saveServerDevice(DeviceInfo deviceInfo)
  {
    if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.uuid))
    {
      return;
    }
    String path = SERVER_INFO_PATH + deviceInfo.uuid;
    Context context = getContext();
    if (context != null)
    {
      SharedPreferences prefs = context.getSharedPreferences(path, Context.MODE_PRIVATE);
      // Load and save use the same key-to-field pairs. A field added to one must be added to the
      // other, or it will not survive a reload.
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(SERVER_NAME, deviceInfo.version);
      editor.putString(SERVER_ICONURL, deviceInfo.iconUrl);
      editor.putString(SERVER_UUID, deviceInfo.uuid);
      editor.putString(SERVER_MODELNAME, deviceInfo.model);
      editor.putString(SERVER_DEVICEURL, deviceInfo.deviceUrl);
      editor.putString(SERVER_MANUFACTURER, deviceInfo.manufacturer);
      // apply writes asynchronously, so a read of the same file right after this call goes through
      // the in-memory copy.
      editor.apply() ;

    }
  }

  public void clearServerDevice(String serverUUID)
  {
    // Clears the file-backed store that saveServerDevice filled, through the base class.
    clearAll(SERVER_INFO_PATH + serverUUID);
  }

  public void clearServerUUID(String serverUUID)
  {
    // The current server is unselected only when it is the one being cleared. setServerUUID(null)
    // then resets the state tied to that server.
    if(currentServerUUIDCache!=null && currentServerUUIDCache.equals(serverUUID))
    {
      setServerUUID(null);
    }
  }


  public Integer getTheme(Theme key){
    synchronized (this){
      // Returns null when no map has been set or the theme has no entry.
      return themeMap!=null?themeMap.get(key):null;
    }
  }


  public String getAppId()
  {
    return appId;
  }

  public void setAppId(String appId)
  {
    this.appId = appId;
  }

  @Override
  public String getNativeTable(){
    // The native table name is the app id, so it stays null until setAppId is called.
    return appId;
  }

  public String getAboutUrl(){
    return AppSettings.ABOUT_URL;
  }

  public String getReleaseNoteUrl(){
    return RELEASE_NOTE_URL;
  }

  public String getReleaseNoteUrl(String anchor){
    // Adds the anchor after a "#", for example "notes" becomes the release note URL followed by
    // "#notes".
    return getReleaseNoteUrl() + "#" + anchor;
  }

  public String getTid(){
    return tId;
  }

  public boolean displayBitDepthWithSpace(){
    // Both display flags are fixed at true in this class.
    return true;
  }

  public boolean displaySampleRateWithSpace(){
    return true;
  }

  public String getServerReleaseNoteUrl(){

    DeviceInfo deviceInfo = loadServerDevice(getServerUUID());
    // The first release note URL is chosen only when the current server's saved model equals one
    // specific model name, compared without regard to case. Any other model, no saved device, or
    // no server selected gives the second URL.
    boolean amp2 = deviceInfo != null && deviceInfo.model != null
            && deviceInfo.model.equalsIgnoreCase("LUMIN L1 Music Server");
    if(amp2)
      return SERVER_RELEASE_NOTE_URL;
    else return SERVER_V2_RELEASE_NOTE_URL;
  }
}
