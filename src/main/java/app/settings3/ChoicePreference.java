/*
 * Describes a single-choice setting: the candidate values, labels given either as strings or as an
 * index array, a supplier for the current value, and a callback that receives the picked value.
 * Each constructor fixes valueClass from the first option or, without options, from the supplier's
 * current value. getOptions uses that class to build candidates when none were given. Enabled and
 * visible state are worked out again from optional suppliers each time they are asked.
 */
package app.settings3;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;

import app.data.Builder;
import app.data.ResultCallback;
import app.log.Logger;

public class ChoicePreference<T> {
  @SuppressWarnings("rawtypes")
  public T[] options;
  public String[] labels;
  public int[] indices;
  public Builder<T> valueSupplier;
  public Builder<Boolean> enabledSupplier, visibleSupplier;
  public boolean enabled = true;
  public Class<?> valueClass;
  public ResultCallback<T> callback;
  public static final String TAG = "l1.e";
  public Float scale;

  @SuppressWarnings("rawtypes")
  public ChoicePreference(int[] indices, @NonNull T[] options, @NonNull Builder<T> valueSupplier, @NonNull ResultCallback<T> callback) {
    this.indices = indices;
    this.callback = callback;
    this.valueSupplier = valueSupplier;
    this.options = options;
    // With no options, the supplier is called once here just to learn the runtime type. If that
    // also yields null, valueClass stays null and getOptions later returns null.
    Object optionClass = options.length > 0 ? options[0]: valueSupplier.build();
    if (optionClass != null) {
      this.valueClass = optionClass.getClass();
    }
  }

  public ChoicePreference(String[] labels, @NonNull T[] options, @NonNull Builder<T> valueSupplier, @NonNull ResultCallback<T> callback) {
    this.labels = labels;
    this.callback = callback;
    this.valueSupplier = valueSupplier;
    this.options = options;
    Object optionClass = options.length > 0 ? options[0]: valueSupplier.build();
    if (optionClass != null) {
      this.valueClass = optionClass.getClass();
    }
  }

  public ChoicePreference(int[] indices, @NonNull Builder<T> valueSupplier, @NonNull ResultCallback<T> callback) {
    this.indices = indices;
    this.callback = callback;
    this.valueSupplier = valueSupplier;
    this.options = null;
    T type = valueSupplier.build();
    if (type != null) {
      this.valueClass = type.getClass();
    }
  }

  public ChoicePreference<T> setEnabledSupplier(Builder<Boolean> enabledSupplier) {
    this.enabledSupplier = enabledSupplier;
    return this;
  }

  public ChoicePreference<T> setVisibleSupplier(Builder<Boolean> visibleSupplier) {
    this.visibleSupplier = visibleSupplier;
    return this;
  }

  @SuppressWarnings("unchecked")
  public void apply(Object value) {
    try {
      // The cast is unchecked because of erasure, so a value of the wrong type fails only inside
      // the callback. Any exception there is caught and logged with valueClass instead of
      // propagating.
      callback.onResult((T) value);
    } catch (Exception ex) {
      Logger.error(TAG, "(" + valueClass + ")" + ex.toString());
    }
  }

  public ArrayList<Object> getOptions(int itemCount) {
    ArrayList<Object> result = new ArrayList<>();
    if (options == null) {
      // Without explicit options, Boolean settings get [false, true] and Integer settings get 0 to
      // itemCount-1. For example, itemCount 3 gives [0, 1, 2]. Any other type returns null rather
      // than an empty list.
      if (valueClass == Boolean.class) {
        result.addAll(Arrays.asList(false, true));
      }else if (valueClass == Integer.class) {
        for (int i = 0; i < itemCount; ++i) {
          result.add(i);
        }
      }else result = null;
    }else {
      result.addAll(Arrays.asList(options));
    }
    return result;
  }

  public boolean hasIndices() {
    return indices != null;
  }

  public Float getScale() {
    return scale;
  }

  public Object getValue() {
    return valueSupplier == null ? null:valueSupplier.build();
  }

  public int size() {
    // Indices take precedence over labels; with neither, the size is 0.
    if (indices != null) return indices.length;
    if (labels != null) return labels.length;
   return 0;
  }

  public boolean isEnabled() {
    if (enabledSupplier != null) {
      Boolean val = enabledSupplier.build();
      // A null supplier result falls back to the enabled field, unlike isVisible, where null means
      // hidden.
      if (val != null) return val;
    }
   return this.enabled;
  }

  public boolean isVisible() {
    return visibleSupplier == null || visibleSupplier.build() == Boolean.TRUE;
  }

  public ChoicePreference<T> setScale(Float scale) {
    this.scale = scale;
    return this;
  }
}
