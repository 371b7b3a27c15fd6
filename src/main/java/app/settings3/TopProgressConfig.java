/*
 * ProgressConfig preset whose bar sits on top. setPosition runs after the superclass constructor,
 * replacing the right-side default.
 */
package app.settings3;

import androidx.annotation.NonNull;

import app.data.IntBuilder;

public class TopProgressConfig extends ProgressConfig {
  public TopProgressConfig(int min, int max, @NonNull IntBuilder progress, ProgressConfig.TextFormatter formatter) {
    super(min, max, progress, formatter);
    setPosition(ProgressPosition.SHOW_PROGRESS_ON_TOP);
  }
}
