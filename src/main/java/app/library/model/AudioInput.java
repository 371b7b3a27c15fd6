/*
 * Describes an audio input in one of two ways: by a resource code for a known input name
 * (passive), or by a label and source id (active). fromName maps names through NAME_TO_INPUT. The
 * label-and-source constructor shares static fields, so inputs created in a row for the same
 * source keep one start time, which toCacheKey then combines with the source id.
 */
package app.library.model;

import android.os.SystemClock;

import app.cache2.ObjectKey;
import app.resources.AttributeIds;

import java.util.HashMap;
import java.util.Map;

public class AudioInput {
  /**
   * Exact-match lookup from input name to attribute id. Names not listed here but starting with
   * "HDMI" fall back to the generic HDMI id in fromName.
   */
  public static final Map<String, Integer> NAME_TO_INPUT = new HashMap<String, Integer>() {
    {
      put("HDMI ARC", AttributeIds.input_hdmi_arc);
      put("USB", AttributeIds.input_digital_usb);
      put("SPDIF", AttributeIds.input_digital_rca);
      put("Toslink", AttributeIds.input_digital_optical);
      put("HDMI 1", AttributeIds.input_digital_hdmi1);
      put("HDMI 2", AttributeIds.input_digital_hdmi2);
      put("HDMI 3", AttributeIds.input_digital_hdmi3);
      put("HDMI 4", AttributeIds.input_digital_hdmi4);
      put("HDMI", AttributeIds.input_digital_hdmi);
      put("AES", AttributeIds.input_digital_aes);
      put("Analog XLR", AttributeIds.input_analog_balanced);
      put("Analog", AttributeIds.input_analog_rca);
    }
  };

  public static AudioInput fromName(String inputName, boolean analogEnabled) {
    if(inputName != null) {
      // When analog is off, "Analog" maps to the disabled variant before the table is consulted.
      // "Analog XLR" is not affected.
      if(!analogEnabled && inputName.equals("Analog"))
        return new AudioInput(AttributeIds.input_analog_rca_disabled);
      else {
        Integer audioInputId = NAME_TO_INPUT.get(inputName);
        if(audioInputId != null)
          return new AudioInput(audioInputId);
        else if(inputName.startsWith("HDMI"))
          return new AudioInput(AttributeIds.input_digital_hdmi);
      }
    }
    // A null name, or an unknown name that does not start with "HDMI", yields null.
    return null;
  }

  /**
   * Start time and source id of the most recently constructed source, shared by every instance.
   */
  public static long lastStartTime;
  public static String lastSourceId;

  public int code;
  public String label;
  public boolean passive;
  public Integer inputId;
  public HashMap<String, String> extras;
  public String sourceId;
  public long startTime;

  public AudioInput(String label, String sourceId) {
    this.label = label;
    this.sourceId = sourceId;
    passive = false;

    if(null != sourceId) {
      // Example: two inputs built back to back for source "a" share one start time. A third for
      // "b" takes the current elapsed time and becomes the last source. A null source id leaves
      // startTime at 0.
      if(sourceId.equals(lastSourceId)) {
        startTime = lastStartTime;
      }
      else {
        startTime = SystemClock.elapsedRealtime();
        lastSourceId = sourceId;
        lastStartTime = startTime;
      }
    }
  }

  public AudioInput(String label) {
    this.label = label;
    passive = false;
  }

  public AudioInput(int code) {
    this.code = code;
    passive = true;
  }

  public int getCode() {
    return code;
  }

  public ObjectKey toCacheKey() {
    // The key is the start time followed by the source id, e.g. "12345a". With a null source the
    // text "null" is appended.
    return new ObjectKey(String.valueOf(startTime) + getSourceId());
  }

  public Integer getInputId() {
    return inputId;
  }

  public HashMap<String, String> getExtras() {
    return extras;
  }

  public String getSourceId() {
    return sourceId;
  }

  public String getLabel() {
    return label;
  }

  public boolean isPassive() {
    return passive;
  }

  public AudioInput setInputId(int inputId) {
    this.inputId = inputId;
    return this;
  }

  public AudioInput setExtras(HashMap<String, String> extras) {
    // Stores a shallow copy of the map, so later changes to the caller's map do not show here.
    if(null != extras) {
      this.extras = new HashMap<>();
      this.extras.putAll(extras);
    }
    else
      this.extras = null;

    return this;
  }
}
