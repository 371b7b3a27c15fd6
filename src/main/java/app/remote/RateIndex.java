package app.remote;

/**
 * Indexes sample rates 0 to 12 in rising order, PCM first and then DSD, with NIL last. These
 * indexes differ from AudioFormat's codes (PCM_44K1 is 5 there but _44K1 is 0 here). Both
 * converters return NIL for null or an unmapped input, so callers never receive null.
 */
public enum RateIndex {
    _44K1(0),
    _48K(1),
    _88K2(2),
    _96K(3),
    _176K4(4),
    _192K(5),
    _352K8(6),
    _384K(7),
    DSD(8),
    DSD128(9),
    DSD256(10),
    DSD512(11),
    NIL(12),
    ;

    public int value;

    RateIndex(int value) {
        this.value = value;
    }

    /**
     * Maps only the rate keys. SettingKey.DSD64 becomes DSD, while SettingKey.DSD (code 13) and
     * non-rate keys such as VOL_CONTROL fall to NIL. Example: PCM_192K, setting code 16, gives
     * _192K, index 5.
     */
    static public RateIndex fromSetting(SettingKey key) {
        if (key == null) {
            return NIL;
        }

        switch (key) {
            case DSD128:
                return DSD128;
            case DSD64:
                return DSD;
            case PCM_384K:
                return _384K;
            case PCM_192K:
                return _192K;
            case PCM_96K:
                return _96K;
            case PCM_48K:
                return _48K;
            case PCM_352K8:
                return _352K8;
            case PCM_176K4:
                return _176K4;
            case PCM_88K2:
                return _88K2;
            case PCM_44K1:
                return _44K1;
            case DSD512:
                return DSD512;
            case DSD256:
                return DSD256;
            default:
                return NIL;
        }
    }

    /**
     * Maps by constant, not by code; AudioFormat.DSD64 becomes DSD, and TOTAL and INVALID fall to
     * NIL. Example: PCM_44K1, code 5, gives _44K1, index 0.
     */
    static public RateIndex fromAudioFormat(AudioFormat format) {
        if (format == null) {
            return NIL;
        }

        switch (format) {
            case PCM_44K1:
                return _44K1;
            case PCM_48K:
                return _48K;
            case PCM_88K2:
                return _88K2;
            case PCM_96K:
                return _96K;
            case PCM_176K4:
                return _176K4;
            case PCM_192K:
                return _192K;
            case PCM_352K8:
                return _352K8;
            case PCM_384K:
                return _384K;
            case DSD64:
                return DSD;
            case DSD128:
                return DSD128;
            case DSD256:
                return DSD256;
            case DSD512:
                return DSD512;
            default:
                return NIL;
        }
    }

    public int getValue() {
        return value;
    }
}
