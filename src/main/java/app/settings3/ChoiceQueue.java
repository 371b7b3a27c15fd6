/*
 * Keeps choice preferences in order, each optionally guarded by a condition; next picks the first
 * one whose guard currently holds.
 */
package app.settings3;

import java.util.ArrayList;

import app.data.Builder;

public class ChoiceQueue {
  public final ArrayList<ChoicePreference<?>> choices = new ArrayList<>();
  public final ArrayList<Builder<Boolean>> conditions = new ArrayList<>();

  public void add(ChoicePreference<?> choice) {
    add(choice, null);
  }

  public void add(ChoicePreference<?> choice, Builder<Boolean> condition) {
    int idx = choices.size();
    choices.add(choice);
    while (conditions.size() <= idx) conditions.add(null);
    if (condition != null) conditions.set(idx, condition);
  }

  public ChoicePreference<?> next() {
    if (choices.isEmpty()) return null;
    int i = 0;
    // Nothing is removed, so repeated calls return the same choice until the conditions change. If
    // every guard fails, i reaches the end and null is returned.
    while (i < conditions.size()) {
      if (conditions.get(i) == null || conditions.get(i).build() == Boolean.TRUE) break;
      else i++;
    }
    if (i < choices.size()) return choices.get(i);
    else return null;
  }
}
