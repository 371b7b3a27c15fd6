package app.remote;

/**
 * Filter modes coded 0 for off and 1 for advanced.
 */
public enum FilterMode {
    OFF(0),
    ADVANCE(1),;

    public int value;

    FilterMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
