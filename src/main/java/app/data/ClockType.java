/*
 * Clock source choices held as upper-case strings; fromValue matches them exactly and
 * case-sensitively, returning null for null or unknown text.
 */
package app.data;

public enum ClockType {
  DISCRETE("DISCRETE"),
  OCXO("OCXO"),
  EXTERNAL("EXTERNAL");

  public String value;

  ClockType(String value) {
    this.value = value;
  }

  public static ClockType fromValue(String value) {
    for (ClockType clockType : values()) {
      if (clockType.getValue().equals(value)) return clockType;
    }
    return null;
  }

  public String getValue() {
    return value;
  }
}
