/*
 * Holds one tappable action: display text, icon, click and long-click callbacks, and dismiss and
 * pin flags, all read through getters.
 */
package app.settings3;

import app.data.Builder;

public class Action {
  public Integer textRes;
  public String title;
  public int iconRes;
  public Runnable onClick, onLongClick;
  public Builder<Boolean> enabledSupplier;
  public boolean dismissible, pinned;

  public Runnable getOnClick() {
    return onClick;
  }

  public Runnable getOnLongClick() {
    return onLongClick;
  }

  public String getTitle() {
    return title;
  }

  public int getIconRes() {
    return iconRes;
  }

  /**
   * -1 stands for no text resource.
   */
  public int getTextRes() {
    return textRes == null ? -1:textRes;
  }

  public boolean hasIcon() {
    return textRes != null;
  }

  public boolean isEnabled() {
    // Enabled when no supplier is set. Otherwise only a supplier result of exactly Boolean.TRUE
    // counts, so a null result disables the action.
    return enabledSupplier == null || enabledSupplier.build() == Boolean.TRUE;
  }

  public boolean isDismissible() {
    return dismissible;
  }

  public boolean isPinned() {
    return pinned;
  }
}
