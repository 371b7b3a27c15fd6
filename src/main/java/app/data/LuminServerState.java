/*
 * Server states coded from -1 for not supported, through preparing and database steps at 0 to 5,
 * up to idle at 6.
 */
package app.data;

public enum LuminServerState {
  LUMIN_SERVER_NOT_SUPPORT(-1),
  LUMIN_SERVER_PREPARING(0),
  LUMIN_SERVER_READING_INFO(1),
  LUMIN_SERVER_CLEANING_UP_DB(2),
  LUMIN_SERVER_COMPRESSING_DB(3),
  LUMIN_SERVER_PREPARE_CTRLR_DB(4),
  LUMIN_SERVER_COMPRESSING_CTRLR_DB(5),
  LUMIN_SERVER_IDLE(6);

  public final int code;

  LuminServerState(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
