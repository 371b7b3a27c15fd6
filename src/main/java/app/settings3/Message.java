/*
 * Transient message with either a header or an icon, plus an optional body, action and display
 * duration. Unset parts are null and are reported through has-checks.
 */
package app.settings3;

public class Message {
  public Integer iconRes;
  public String body, header;
  public Runnable action;
  public Integer duration;

  public Message(String header, String body) {
    this(header, body, null);
  }

  public Message(int iconRes, String body) {
    this(iconRes, body, null);
  }

  public Message(int iconRes, int duration, Runnable action) {
    this.iconRes = iconRes;
    // This form sets no body and no header, only the icon, duration and action.
    this.duration = duration;
    this.action = action;
  }

  public Message(String header, String body, Runnable action) {
    this.header = header;
    this.body = body;
    this.duration = null;
    this.iconRes = null;
    this.action = action;
  }

  public Message(int iconRes, String body, Runnable action) {
    this.iconRes = iconRes;
    this.body = body;
    this.duration = null;
    this.action = action;
  }

  public String getBody() {
    return body;
  }

  public boolean hasDuration() {
    return duration != null;
  }

  public boolean hasIconRes() {
    return iconRes != null;
  }

  public Runnable getAction() {
    return action;
  }

  public int getDuration() {
    // Returns -1 when no duration was given, which is the case for every constructor except the
    // icon-duration-action one.
    return duration == null ? -1:duration;
  }

  public String getHeader() {
    return header;
  }

  public int getIconRes() {
    return iconRes;
  }
}
