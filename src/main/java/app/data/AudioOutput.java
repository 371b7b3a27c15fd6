/*
 * Audio output choices analog, S/PDIF and USB, coded 0 to 2; fromCode returns the match, or null
 * for any other code.
 */
package app.data;

public enum AudioOutput {
  ANALOG(0),
  SPDIF(1),
  USB(2);

  public int code;

  AudioOutput(int code) {
    this.code = code;
  }

  public static AudioOutput fromCode(int value) {
    for (AudioOutput display : values()) {
      if (display.getCode() == value) return display;
    }
    return null;
  }

  public int getCode() {
    return this.code;
  }
}
