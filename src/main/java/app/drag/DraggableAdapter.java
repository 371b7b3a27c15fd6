package app.drag;

/**
 * An adapter whose items can be dragged to another position. It remembers where the last drag
 * started and where it ended until clearLastMove.
 */
public interface DraggableAdapter {
    void moveItem(int fromPosition, int toPosition);

    int getLastMovedFrom();

    int getLastMovedTo();

    void clearLastMove();
}
