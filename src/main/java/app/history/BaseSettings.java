package app.history;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Settings kept in SharedPreferences. Each table is one preferences file of the app. The calls
 * without a table, and a null table, use the native table of the subclass. Without a context every
 * read gives its default and every write is dropped.
 */
public abstract class BaseSettings {

  public abstract Context getContext();

  /**
   * The table that the calls without one use; null means the file named after the package.
   */
  public String getNativeTable() {
    return null;
  }

  private SharedPreferences getPreferences(String table) {
    Context context = getContext();
    if (context == null) {
      return null;
    }
    if (table == null) {
      table = getNativeTable();
    }
    if (table == null) {
      table = context.getPackageName();
    }
    return context.getSharedPreferences(table, Context.MODE_PRIVATE);
  }

  public int getInt(String table, String key, int defValue) {
    SharedPreferences prefs = getPreferences(table);
    return prefs != null ? prefs.getInt(key, defValue) : defValue;
  }

  public int getInt(String key, int defValue) {
    return getInt(null, key, defValue);
  }

  public void setInt(String table, String key, int value) {
    SharedPreferences prefs = getPreferences(table);
    if (prefs != null) {
      prefs.edit().putInt(key, value).apply();
    }
  }

  public void setInt(String key, int value) {
    setInt(null, key, value);
  }

  public long getLong(String table, String key, long defValue) {
    SharedPreferences prefs = getPreferences(table);
    return prefs != null ? prefs.getLong(key, defValue) : defValue;
  }

  public void setLong(String table, String key, long value) {
    SharedPreferences prefs = getPreferences(table);
    if (prefs != null) {
      prefs.edit().putLong(key, value).apply();
    }
  }

  public String getString(String table, String key, String defValue) {
    SharedPreferences prefs = getPreferences(table);
    return prefs != null ? prefs.getString(key, defValue) : defValue;
  }

  public void setString(String table, String key, String value) {
    SharedPreferences prefs = getPreferences(table);
    if (prefs != null) {
      prefs.edit().putString(key, value).apply();
    }
  }

  public boolean getBoolean(String table, String key, boolean defValue) {
    SharedPreferences prefs = getPreferences(table);
    return prefs != null ? prefs.getBoolean(key, defValue) : defValue;
  }

  public boolean getBoolean(String key, boolean defValue) {
    return getBoolean(null, key, defValue);
  }

  public void setBoolean(String table, String key, boolean value) {
    SharedPreferences prefs = getPreferences(table);
    if (prefs != null) {
      prefs.edit().putBoolean(key, value).apply();
    }
  }

  public void setBoolean(String key, boolean value) {
    setBoolean(null, key, value);
  }

  /**
   * Removes every value of the table.
   */
  public void clearAll(String table) {
    SharedPreferences prefs = getPreferences(table);
    if (prefs != null) {
      prefs.edit().clear().apply();
    }
  }

  /**
   * A persisted list of strings in the native table: its size under countKey and entry i under
   * tagKey + i.
   */
  protected ArrayList<String> reloadStringList(String countKey, String tagKey) {
    ArrayList<String> list = new ArrayList<>();
    int count = getInt(countKey, 0);
    for (int i = 0; i < count; i++) {
      String value = getString(null, tagKey + i, null);
      if (value != null) {
        list.add(value);
      }
    }
    return list;
  }

  private void saveStringList(String countKey, String tagKey, ArrayList<String> list) {
    for (int i = 0; i < list.size(); i++) {
      setString(null, tagKey + i, list.get(i));
    }
    setInt(countKey, list.size());
  }

  /**
   * Loads the list when it is null, adds the value once and stores the list. Returns the list.
   */
  protected ArrayList<String> addToStringList(String countKey, String tagKey, ArrayList<String> list, String value) {
    if (list == null) {
      list = reloadStringList(countKey, tagKey);
    }
    if (!list.contains(value)) {
      list.add(value);
      saveStringList(countKey, tagKey, list);
    }
    return list;
  }

  /**
   * Loads the list when it is null, removes the value and stores the list. Returns the list.
   */
  protected ArrayList<String> removeFromStringList(String countKey, String tagKey, ArrayList<String> list, String value) {
    if (list == null) {
      list = reloadStringList(countKey, tagKey);
    }
    if (list.remove(value)) {
      saveStringList(countKey, tagKey, list);
    }
    return list;
  }
}
