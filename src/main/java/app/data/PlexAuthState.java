/*
 * Plex authentication states read from reply text by fromValue, which never returns null.
 */
package app.data;

import android.text.TextUtils;

public enum PlexAuthState {
  PLEX_AUTHENTICATING("AUTHENTICATING"),
  PLEX_4CHAR_CODE(""),
  PLEX_SUCCESS("SUCCESS"),
  PLEX_FAIL("FAILURE"),
  PLEX_UNKNOWN("");

  public final String value;

  PlexAuthState(String value) {
    this.value = value;
  }

  public static PlexAuthState fromValue(String value) {
    // Only the three states with non-empty values can match, ignoring case, since a non-empty
    // string never equals an empty one.
    for (PlexAuthState state : values()) {
      if (!TextUtils.isEmpty(value)) {
        if (value.equalsIgnoreCase(state.getValue())) return state;
      }
    }
    // Unmatched four-character text such as AB12 counts as the code; anything else, null and empty
    // included, is unknown.
    return value != null && value.length() == 4 ? PLEX_4CHAR_CODE : PLEX_UNKNOWN;
  }

  public String getValue() {
    return value;
  }
}
