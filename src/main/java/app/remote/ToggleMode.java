package app.remote;

/**
 * Toggle settings: off, on, or DAC with code 2.
 */
public enum ToggleMode {
    OFF(0),
    ON(1),
    DAC(2),;

    public int value;

    ToggleMode(int value) {
        this.value = value;
    }

    /**
     * Linear scan; codes other than 0, 1 and 2 return null.
     */
    static public ToggleMode fromValue(int value) {
        ToggleMode[] modes = values();
        for (ToggleMode mode : modes) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
