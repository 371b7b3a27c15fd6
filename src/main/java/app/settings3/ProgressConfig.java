/*
 * Configures a progress bar: a range, a live progress source, optional formatting, tooltip and
 * style callbacks, and on/off index pairs for the left and right ends. Readers query it each time;
 * getProgress clamps the source into the range, and isIndeterminate prefers a supplier over the
 * stored flag. Setters return this for chaining, and subclasses can change the default position.
 */
package app.settings3;

import androidx.annotation.NonNull;

import app.data.BooleanCallback;
import app.data.Builder;
import app.data.IntBuilder;
import app.data.IntCallback;

public class ProgressConfig {
  public int min, max;
  public IntBuilder progress;
  public BooleanCallback formatter;
  public TextFormatter textFormatter;
  public IntCallback tooltip;
  public IntCallback style;
  /**
   * -1 marks an index as unset; a side counts only when both its on and off indexes are
   * non-negative.
   */
  public int rightOn = -1, rightOff = -1, leftOn = -1, leftOff = -1;
  public ProgressPosition position = ProgressPosition.SHOW_PROGRESS_ON_RIGHT;
  /**
   * Defaults to indeterminate, so hasRange is false until a supplier is set or this flag is
   * cleared.
   */
  public boolean indeterminate = true;
  public Builder<Boolean> indeterminateSupplier;

  public enum ProgressPosition {
    SHOW_PROGRESS_ON_RIGHT,
    SHOW_PROGRESS_ON_TOP
  }

  public interface TextFormatter {
    String format(int value, ProgressConfig progress);
  }

  public ProgressConfig(int min, int max, @NonNull IntBuilder progress) {
    this(min, max, progress, null);
  }

  public ProgressConfig(int min, int max, @NonNull IntBuilder progress, TextFormatter formatter) {
    this.min = min;
    this.max = max;
    this.progress = progress;
    this.textFormatter = formatter;
  }

  public ProgressConfig setIndeterminateSupplier(Builder<Boolean> indeterminateSupplier) {
    this.indeterminateSupplier = indeterminateSupplier;
    return this;
  }

  public ProgressConfig setPosition(ProgressPosition position) {
    this.position = position;
    return this;
  }

  public ProgressConfig setStyle(IntCallback style) {
    this.style = style;
    return this;
  }

  public ProgressConfig setFormatter(BooleanCallback formatter) {
    this.formatter = formatter;
    return this;
  }

  public ProgressConfig setTooltip(IntCallback tooltip) {
    this.tooltip = tooltip;
    return this;
  }

  public String formatValue(int value) {
    // Without a formatter the value prints as a plain integer, for example 42 gives "42".
    if (textFormatter == null) return Integer.toString(value);
    return textFormatter.format(value, this);
  }

  public boolean isIndeterminate() {
    if (indeterminateSupplier != null) {
      return indeterminateSupplier.build() == Boolean.TRUE;
    }
    return indeterminate;
  }

  public int getMax() {
    return max;
  }

  public int getMin() {
    return min;
  }

  public ProgressPosition getPosition() {
    return position;
  }

  public int getProgress() {
    // Clamps into [min, max]; for example, with min 0 and max 100, 130 becomes 100 and -5 becomes
    // 0. With no source it reports min.
    return progress != null ? Math.min(max, Math.max(min, progress.build())):min;
  }

  public IntCallback getStyle() {
    return style;
  }

  public int getLeftIndex(boolean on) {
    // Returns -1 unless both left indexes are set.
    if (leftOn < 0 || leftOff < 0) return -1;
    return on ? leftOn:leftOff;
  }

  public int getRightIndex(boolean on) {
    if (rightOn < 0 || rightOff < 0) return -1;
    return on ? rightOn:rightOff;
  }

  public BooleanCallback getFormatter() {
    return formatter;
  }

  public IntCallback getTooltip() {
    return tooltip;
  }

  // a plain indeterminate bar without a supplier never has a range
  public boolean hasRange() {
    if (indeterminateSupplier != null || !indeterminate) {
      if (leftOn >= 0 && leftOff >= 0) return true;
      else return rightOn >= 0 && rightOff >= 0;
    }
    return false;
  }
}
