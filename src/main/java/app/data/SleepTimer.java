/*
 * Sleep timer choices never, after 15 minutes or after one hour, coded 0 to 2; fromCode returns
 * null for other codes.
 */
package app.data;

public enum SleepTimer {
  NEVER(0),
  AFTER_15_MIN(1),
  AFTER_1_HOUR(2);

  public int code;

  SleepTimer(int code) {
    this.code = code;
  }

  public static SleepTimer fromCode(int value) {

    for (SleepTimer sleepTimer : SleepTimer.values()) {
      if (value == sleepTimer.getCode()) return sleepTimer;
    }
    return null;
  }

  public int getCode() {
    return this.code;
  }
}
