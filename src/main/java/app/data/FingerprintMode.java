/*
 * Fingerprint mode choices for playtime or volume, coded 0 and 1.
 */
package app.data;

public enum FingerprintMode {
  FPMODE_PLAYTIME(0),
  FPMODE_VOLUME(1);

  public final int code;

  FingerprintMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
