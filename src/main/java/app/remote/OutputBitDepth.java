package app.remote;

/**
 * Output bit depths coded 0 to 2, the same codes as BitDepthSelection.
 */
public enum OutputBitDepth {
    _16(0),
    _24(1),
    UNCHANGE(2),;

    public int value;

    OutputBitDepth(int value) {
        this.value = value;
    }

    /**
     * Translated through BitDepth.bitDepthMap, which holds every BitDepth, so only null input
     * gives null.
     */
    public static OutputBitDepth fromBitDepth(BitDepth bitDepth) {
        if (bitDepth == null) {
            return null;
        }

        return BitDepth.bitDepthMap.get(bitDepth);
    }

    public int getValue() {
        return value;
    }
}
