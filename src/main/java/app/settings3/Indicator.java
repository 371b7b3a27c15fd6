/*
 * Level indicator whose visibility is worked out on each query from an optional supplier.
 */
package app.settings3;

import app.data.Builder;

public class Indicator {
  public int level;
  public Builder<Boolean> visibleSupplier;

  public Indicator(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }

  public boolean isVisible() {
    // Visible by default; with a supplier, only Boolean.TRUE shows it.
    return visibleSupplier == null || visibleSupplier.build() == Boolean.TRUE;
  }

  public Indicator setVisibleSupplier(Builder<Boolean> visibleSupplier) {
    this.visibleSupplier = visibleSupplier;
    return this;
  }
}
