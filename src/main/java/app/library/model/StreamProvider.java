/*
 * Lists the streaming sources and picks one from an item URI plus a quality string. It then
 * resolves a theme attribute for that source's logo or tab icon through UiUtils.
 */
package app.library.model;

import android.content.Context;

import androidx.annotation.NonNull;

import app.log.UiUtils;
import app.resources.AttributeIds;

public enum StreamProvider {
  None,
  MQA,
  Tidal,
  TidalMax,
  HiRes,
  Veltabex,
  Spotify,
  TidalConnect,
  Plex;

  public static StreamProvider fromUri(String uri, String quality) {
    if(uri == null)
      return None;
    else if(uri.toLowerCase().startsWith("tidal://connect"))
      return TidalConnect;
    else if(uri.startsWith("tidal://")) {
      // Quality names are compared ignoring case, and any unrecognised quality falls through to
      // plain Tidal.
      if("MQA_HI_RES".equalsIgnoreCase(quality))
        return MQA;
      else if("TIDAL_HI_RES_LOSSLESS".equalsIgnoreCase(quality))
        return TidalMax;

      return Tidal;
    }
    else if(uri.startsWith("plex://"))
      return Plex;
    else if(uri.startsWith("veltabex://"))
      if("VELTABEX_HI_RES".equalsIgnoreCase(quality))
        return HiRes;
      else
        return Veltabex;
    else if(uri.startsWith("spotify://"))
      return Spotify;

    return None;
  }

  /**
   * Only Tidal and Veltabex have a separate tab icon; every other provider uses its logo.
   */
  public int getTabIconRes(@NonNull Context context) {
    switch(this) {
      case Tidal:
        return UiUtils.resolveResourceId(context, AttributeIds.tab_icon_tidal_cover);
      case Veltabex:
        return UiUtils.resolveResourceId(context, AttributeIds.tab_icon_veltabex_cover);
      default:
        // Because the fallback is the logo, MQA, TidalMax and HiRes show their quality badges as
        // tab icons.
        return getLogoRes(context);
    }
  }

  public int getLogoRes(@NonNull Context context) {
    switch(this) {
      case MQA:
        return UiUtils.resolveResourceId(context, AttributeIds.mqa_logo);
      case Tidal:
        return UiUtils.resolveResourceId(context, AttributeIds.tab_icon_tidal);
      case TidalMax:
        return UiUtils.resolveResourceId(context, AttributeIds.tidal_max_audio);
      case HiRes:
        return UiUtils.resolveResourceId(context, AttributeIds.hi_res_audio);
      case Veltabex:
        return UiUtils.resolveResourceId(context, AttributeIds.tab_icon_veltabex);
      case Spotify:
        return UiUtils.resolveResourceId(context, AttributeIds.tab_icon_spotify);
      case TidalConnect:
        return UiUtils.resolveResourceId(context, AttributeIds.tidal_connect_logo);
      case Plex:
        return UiUtils.resolveResourceId(context, AttributeIds.plex_logo);
      case None:
      // None and any value not listed fall back to the song tab icon.
      default:
        return UiUtils.resolveResourceId(context, AttributeIds.tab_icon_song);
    }
  }
}
