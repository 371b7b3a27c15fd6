/*
 * Callbacks reporting a string item added, removed, or renamed.
 */
package app.settings;

public interface PlaylistListener {
    void onItemAdded(String item);
    void onItemRemoved(String item);
    void onItemRenamed(String oldName, String newName);
}
