package app.remote;

/**
 * DoP settings packed into one int: the low nibble (ENABLE_MASK 0x0F) holds the enable state, the
 * high nibble (ADV_MASK 0xF0) a rate.
 */
public enum DopMode {
    ENABLE_MASK(0x0F),
    DISABLE(0x00),
    ENABLE(0x01),
    DOP(0x02),
    ADV_MASK(0xF0),
    _176K(0x10),
    _88K(0x20),
    _44K(0x30),
    ;

    public int value;

    DopMode(int value) {
        this.value = value;
    }

    /**
     * Matches the whole int exactly, so a combined code such as 0x11 returns null.
     */
    public static DopMode fromValue(int i) {
        DopMode[] modes = values();
        for (DopMode mode : modes) {
            if (mode.getValue() == i) {
                return mode;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
