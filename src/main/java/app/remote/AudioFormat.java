/*
 * Enumerates audio formats by an int code and converts between RateName constants, those codes and
 * sample rates in Hz. The codes do not follow declaration order (DSD512 is 11, DSD256 is 12,
 * INVALID is -1), so fromValue searches by code instead of indexing values().
 */
package app.remote;

import androidx.annotation.NonNull;

public enum AudioFormat {
    DSD128(0),
    DSD64(1),
    PCM_352K8(2),
    PCM_176K4(3),
    PCM_88K2(4),
    PCM_44K1(5),
    PCM_384K(6),
    PCM_192K(7),
    PCM_96K(8),
    PCM_48K(9),
    TOTAL(10),
    DSD512(11),
    DSD256(12),
    INVALID(-1),
    ;

    /**
     * The code that fromValue matches against; RateIndex.fromAudioFormat converts by constant, not
     * by this number.
     */
    public int value;

    AudioFormat(int value) {
        this.value = value;
    }

    /**
     * Maps each RateName to the format of the same rate; RateName.DSD becomes DSD64, and NIL falls
     * to the default, so a non-null argument never yields null.
     */
    @NonNull
    public static AudioFormat fromRateEnum(RateName rateName) {
        switch (rateName) {
            case _44K1:
                return PCM_44K1;
            case _48K:
                return PCM_48K;
            case _88K2:
                return PCM_88K2;
            case _96K:
                return PCM_96K;
            case _176K4:
                return PCM_176K4;
            case _192K:
                return PCM_192K;
            case _352K8:
                return PCM_352K8;
            case _384K:
                return PCM_384K;
            case DSD:
                return DSD64;
            case DSD128:
                return DSD128;
            case DSD256:
                return DSD256;
            case DSD512:
                return DSD512;
            default:
                return INVALID;
        }
    }

    /**
     * Linear scan; -1 returns INVALID, while a code no constant holds, such as 13, returns null.
     */
    static public AudioFormat fromValue(int value) {
        AudioFormat[] formats = values();
        for (AudioFormat format : formats) {
            if (format.getValue() == value) {
                return format;
            }
        }
        return null;
    }

    /**
     * DSD rates are multiples of 44100, e.g. DSD64 gives 64 × 44100 = 2822400 and DSD128 gives
     * 5644800. DSD256, DSD512, TOTAL, INVALID and null all return -1.
     */
    static public int getSampleRateHz(AudioFormat audioFormat) {
        if (audioFormat == null) {
            return -1;
        }
        switch (audioFormat) {
            case PCM_44K1:
                return 44100;
            case PCM_48K:
                return 48000;
            case PCM_88K2:
                return 88200;
            case PCM_96K:
                return 96000;
            case PCM_176K4:
                return 176400;
            case PCM_192K:
                return 192000;
            case PCM_352K8:
                return 352800;
            case PCM_384K:
                return 384000;
            case DSD64:
                return 2822400;
            case DSD128:
                return 5644800;
            default:
                return -1;
        }
    }

    public int getValue() {
        return value;
    }
}
