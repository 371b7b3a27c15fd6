/*
 * Checkable option carrying an integer value and a callback. Its checked state comes from a live
 * supplier when one is present, and from a stored flag otherwise.
 */
package app.settings3;

import app.data.BooleanCallback;
import app.data.Builder;

public class Option {
  public Integer value;
  public String label;
  public BooleanCallback action;
  public Builder<Boolean> checkedSupplier;
  public boolean checked;

  public Option(int value, boolean checked, BooleanCallback action) {
    this.value = value;
    this.action = action;
    this.checked = checked;
  }

  public Option(int value, Builder<Boolean> checkedSupplier, BooleanCallback action) {
    this.value = value;
    this.action = action;
    this.checkedSupplier = checkedSupplier;
  }

  public boolean isChecked() {
    // A supplier overrides the flag entirely. While one is set, setChecked has no visible effect,
    // and a null result counts as unchecked.
    if (checkedSupplier != null) {
      return checkedSupplier.build() == Boolean.TRUE;
    }else return checked;
  }

  public BooleanCallback getAction() {
    return action;
  }

  public String getLabel() {
    return label;
  }

  public boolean hasValue() {
    return value != null;
  }

  public int getValue() {
    return value == null ? -1:value;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }
}
