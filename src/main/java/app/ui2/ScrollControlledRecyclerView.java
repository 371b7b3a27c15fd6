package app.ui2;

/**
 * A list whose touch scrolling can be locked, for example while an item is highlighted.
 */
public interface ScrollControlledRecyclerView {
    void setTouchLocked(boolean locked);
}
