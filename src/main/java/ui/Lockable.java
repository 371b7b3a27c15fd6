package ui;

/**
 * A view whose touch handling can be switched off, so touches pass to the views around it.
 */
public interface Lockable {
    void setLocked(boolean newLockState);
}
