/*
 * Menu entry shown either by an icon resource or by a title. It carries a tap action or a
 * secondary action, a checked flag, and flags for keeping the menu open or dismissing it on tap.
 * Fluent setters return the same instance so calls can be chained after construction.
 */
package app.settings3;

import app.data.Builder;

public class MenuItem {
  public Runnable secondaryAction;
  public Runnable action;
  public Builder<Boolean> enabledSupplier;
  public String title;
  public Integer iconRes;
  public boolean keepOpen, dismissOnTap;
  public boolean checked;

  public MenuItem(int iconRes) {
    // Chains down to the three-argument constructor with checked set to false and no action.
    this(iconRes, null);
  }

  public MenuItem(int iconRes, Runnable action) {
    this(iconRes, false, action);
  }

  public MenuItem(int iconRes, boolean checked, Runnable action) {
    this.iconRes = iconRes;
    this.action = action;
    this.checked = checked;
  }

  public MenuItem(String title) {
    this(title, null);
  }

  public MenuItem(String title, Runnable action) {
    this(title, false, action);
  }

  public MenuItem(String title, boolean checked, Runnable action) {
    this.title = title;
    // Title items keep iconRes null, which is what hasIcon and getIconRes rely on.
    iconRes = null;
    this.action = action;
    this.checked = checked;
  }

  public MenuItem setSecondaryAction(Runnable secondaryAction) {
    this.secondaryAction = secondaryAction;
    // Setting a secondary action clears the primary one, so after this call only the secondary
    // slot can be non-null.
    this.action = null;
    return this;
  }

  public MenuItem setEnabledSupplier(Builder<Boolean> enabledSupplier) {
    this.enabledSupplier = enabledSupplier;
    return this;
  }

  public MenuItem keepOpen() {
    keepOpen = true;
    return this;
  }

  public MenuItem dismissOnTap() {
    dismissOnTap = true;
    return this;
  }

  public Runnable getAction() {
    return action;
  }

  public boolean isChecked() {
    return checked;
  }

  public String getTitle() {
    return title;
  }

  public Runnable getSecondaryAction() {
    return secondaryAction;
  }

  public boolean isDismissOnTap() {
    return dismissOnTap;
  }

  public boolean isKeepOpen() {
    return keepOpen;
  }

  public int getIconRes() {
    return iconRes == null ? -1 : iconRes;
  }

  public boolean hasIcon() {
    return iconRes != null;
  }

  public boolean isEnabled() {
    return enabledSupplier == null || enabledSupplier.build() == Boolean.TRUE;
  }

  public void setTitle(String title) {
    // Switching to a title drops any icon; a null title is stored as an empty string.
    iconRes = null;
    this.title = title == null ? "" : title;
  }
}
