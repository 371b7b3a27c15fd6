/*
 * Sync modes held as upper-case strings; fromValue matches exactly and case-sensitively, so
 * "disable" or null yields null.
 */
package app.data;

public enum SyncMode {
  DISABLE("DISABLE"),
  INTERNAL("INTERNAL"),
  EXTERNAL("EXTERNAL");

  public String value;

  SyncMode(String value) {
    this.value = value;
  }

  public static SyncMode fromValue(String value) {
    for (SyncMode mode : values()) {
      if (mode.getValue().equals(value)) return mode;
    }
    return null;
  }

  public String getValue() {
    return value;
  }
}
