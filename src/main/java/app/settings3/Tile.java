/*
 * Two-line tile whose callbacks are typed to receive a Tile. Its text getters substitute empty
 * strings for null, so callers need no null checks.
 */
package app.settings3;

import androidx.annotation.NonNull;

import app.data.Builder;
import app.data.ResultCallback;

public class Tile {
  public ResultCallback<Tile> onAction;
  public ResultCallback<Tile> onDone;
  /**
   * onDone and onNext have no setters here and are assigned directly.
   */
  public ResultCallback<Tile> onNext;
  public String firstLine;
  public String secondLine;
  public Builder<Boolean> enabledSupplier;
  public boolean numeric;
  public boolean hasFocus;
  public boolean parentDetected;

  public Tile(String firstLine) {
    this(firstLine, null);
  }

  public Tile(String firstLine, String secondLine) {
    this.firstLine = firstLine;
    this.secondLine = secondLine;
  }

  /**
   * Marks the value as a number, so the field takes digits only.
   */
  public Tile dismissOnTap() {
    numeric = true;
    return this;
  }

  public Tile setOnTap(ResultCallback<Tile> onTap) {
    // The tap handler is stored in onAction; there is no separate tap field.
    this.onAction = onTap;
    return this;
  }


  public Tile setEnabledSupplier(Builder<Boolean> enabledSupplier) {
    this.enabledSupplier = enabledSupplier;
    return this;
  }

  public boolean isEnabled() {
    // Enabled unless a supplier is set and returns anything other than Boolean.TRUE.
    return enabledSupplier == null || enabledSupplier.build() == Boolean.TRUE;
  }

  @NonNull public String getSecondLine() {
    return secondLine == null ? "":secondLine;
  }

  @NonNull public String getFirstLine() {
    return firstLine == null ? "":firstLine;
  }

  public void setFirstLine(String firstLine) {
    this.firstLine = firstLine;
  }
}
