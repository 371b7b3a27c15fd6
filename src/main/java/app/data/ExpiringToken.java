/*
 * Pairs a key with a token and stamps it with elapsedRealtime at creation; it counts as valid for
 * 10,000 ms afterwards, and only while the token text is non-empty.
 */
package app.data;

import android.os.SystemClock;
import android.text.TextUtils;

public class ExpiringToken {
  public final long timeoutMs = 10_000L;
  public String key;
  public String token;
  public long timestamp;

  public ExpiringToken(String key, String token) {
    this.timestamp = SystemClock.elapsedRealtime();
    this.key = key;
    this.token = token;
  }

  public boolean matchesKey(String key) {
    return key != null && key.equals(this.key) && this.isValid();
  }

  /**
   * Example: created at 50,000 ms, it is valid through 60,000 ms and invalid from 60,001 ms; a
   * zero timestamp is never valid.
   */
  public boolean isValid() {
    return this.timestamp != 0L && !TextUtils.isEmpty(this.token) && SystemClock.elapsedRealtime() - this.timestamp <= this.timeoutMs;
  }
}
