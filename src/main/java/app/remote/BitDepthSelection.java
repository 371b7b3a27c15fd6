/*
 * Bit-depth choices coded 0 to 2, the same codes OutputBitDepth uses. fromValue scans the
 * constants and returns null for any other code, such as 3.
 */
package app.remote;

public enum BitDepthSelection {
    _16(0),
    _24(1),
    UNCHANGE(2),;

    public int value;

    BitDepthSelection(int value) {
        this.value = value;
    }

    public static BitDepthSelection fromValue(int value) {
        BitDepthSelection[] bitDepthSelections = values();
        for (BitDepthSelection bitDepthSelection : bitDepthSelections) {
            if (bitDepthSelection.getValue() == value) {
                return bitDepthSelection;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
