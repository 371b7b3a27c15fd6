/*
 * Numeric counter with optional bounds and a label. Nullable fields are exposed through has-checks
 * plus getters that substitute defaults.
 */
package app.settings3;

import app.data.Builder;

public class Counter {
  public Integer minimum;
  public Integer maximum;
  public Integer value;
  public String label;
  public Builder<Boolean> enabledSupplier;

  public Counter(int value) {
    this.value = value;
  }

  public Counter setEnabledSupplier(Builder<Boolean> enabledSupplier) {
    this.enabledSupplier = enabledSupplier;
    return this;
  }

  public Counter setMaximum(Integer maximum) {
    this.maximum = maximum;
    return this;
  }

  public Counter setMinimum(Integer minimum) {
    this.minimum = minimum;
    return this;
  }

  public int getMinimum() {
    // A missing bound reads as 0, so check hasMinimum or hasMaximum before treating 0 as a real
    // limit.
    return minimum == null ? 0: minimum;
  }

  public int getValue() {
    // -1 signals no value. The constructor always sets one, but the public field may be set to
    // null later.
    return value == null ? -1:value;
  }

  public int getMaximum() {
    return maximum == null ? 0:maximum;
  }

  public String getLabel() {
    return label;
  }

  public boolean hasMinimum() {
    return minimum != null;
  }

  public boolean hasMaximum() {
    return maximum != null;
  }

  public boolean hasValue() {
    return value != null;
  }

  public boolean isEnabled() {
    return enabledSupplier == null || enabledSupplier.build() == Boolean.TRUE;
  }
}
