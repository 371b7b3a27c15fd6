/*
 * Settings row described by a fixed or supplied summary, or by a maximum value. Its enabled and
 * visible state is worked out from optional suppliers on each query.
 */
package app.settings3;

import app.data.Builder;

public class Setting {
  public String summary;
  public boolean enabled = true;
  public Builder<String> summarySupplier;
  public Integer maxValue;
  public Builder<Boolean> enabledSupplier, visibleSupplier;

  public Setting(String summary) {
    this.summary = summary;
    this.maxValue = null;
  }

  public Setting setEnabledSupplier(Builder<Boolean> enabledSupplier) {
    this.enabledSupplier = enabledSupplier;
    return this;
  }

  public Setting setVisibleSupplier(Builder<Boolean> visibleSupplier) {
    this.visibleSupplier = visibleSupplier;
    return this;
  }

  public Setting(Builder<String> summarySupplier) {
    this.summarySupplier = summarySupplier;
    this.maxValue = null;
  }

  public Setting(int maxValue) {
    // This form leaves both summary sources null, so getSummary returns null.
    this.maxValue = maxValue;
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean isEnabled() {
    if (enabledSupplier != null) {
      Boolean val = enabledSupplier.build();
      // A null result from the supplier falls back to the enabled field, whereas isVisible treats
      // null as hidden.
      if (val != null) return val;
    }
    return this.enabled;
  }

  public int getMaxValue() {
    return maxValue == null ? -1:maxValue;
  }

  public String getSummary() {
    if (summarySupplier != null) {
      // The supplier wins whenever it is set, even if it returns null.
      return summarySupplier.build();
    }
    return summary;
  }

  public boolean hasValue() {
    return maxValue != null;
  }

  public boolean isVisible() {
    return visibleSupplier == null || visibleSupplier.build() == Boolean.TRUE;
  }
}
