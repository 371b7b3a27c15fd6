package app.remote;

/**
 * Rate labels such as "SRATE_44K1", one constant for each RateIndex constant and with the same
 * names. AudioFormat.fromRateEnum turns these constants into formats.
 */
public enum RateName {
    _44K1("SRATE_44K1"),
    _48K("SRATE_48K"),
    _88K2("SRATE_88K2"),
    _96K("SRATE_96K"),
    _176K4("SRATE_176K4"),
    _192K("SRATE_192K"),
    _352K8("SRATE_352K8"),
    _384K("SRATE_384K"),
    DSD("SRATE_DSD"),
    DSD128("SRATE_DSD128"),
    DSD256("SRATE_DSD256"),
    DSD512("SRATE_DSD512"),
    NIL("SRATE_NIL"),;

    public String label;

    RateName(String label) {
        this.label = label;
    }

    /**
     * Case-sensitive match; null or an unmatched label returns null.
     */
    static public RateName fromLabel(String label) {
        if (label == null) {
            return null;
        }

        for (RateName rateName : values()) {
            if (label.equals(rateName.getLabel())) {
                return rateName;
            }
        }

        return null;
    }

    public String getLabel() {
        return label;
    }
}
