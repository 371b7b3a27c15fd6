/*
 * Maps device bit-depth labels such as "BITDEPTH_24" to constants, and through bitDepthMap to
 * OutputBitDepth. fromLabel compares case-sensitively and returns null for null or an unmatched
 * label.
 */
package app.remote;

import java.util.HashMap;
import java.util.Map;

public enum BitDepth {
    _16("BITDEPTH_16"),
    _24("BITDEPTH_24"),
    UNCHANGE("BITDEPTH_UNCHANGE"),;

    public String label;

    BitDepth(String label) {
        this.label = label;
    }

    static public BitDepth fromLabel(String label) {
        if (label == null) {
            return null;
        }

        BitDepth[] bitDepths = values();
        for (BitDepth bitDepth : bitDepths) {
            if (label.equals(bitDepth.getLabel())) {
                return bitDepth;
            }
        }

        return null;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Built with a double-brace initializer, an anonymous HashMap subclass. It holds every
     * constant, so OutputBitDepth.fromBitDepth returns non-null for any non-null argument.
     */
    public static final Map<BitDepth, OutputBitDepth> bitDepthMap = new HashMap<BitDepth, OutputBitDepth>() {
        {
            put(BitDepth._16, OutputBitDepth._16);
            put(BitDepth._24, OutputBitDepth._24);
            put(BitDepth.UNCHANGE, OutputBitDepth.UNCHANGE);
        }
    };
}
