package app.remote;

/**
 * Setting identifiers coded 6 to 28; the rate keys among them feed RateIndex.fromSetting.
 */
public enum SettingKey {
    ANALOG_AUDIO(6),
    DEEMPHASIS(7),
    DIGITAL_OUT(8),
    MAGICPLAY(9),
    INVERTPHASE(10),
    USFILTERDSD(11),
    DIGITAL_AUDIO(12),
    DSD(13),
    PCM_384K(14),
    PCM_352K8(15),
    PCM_192K(16),
    PCM_176K4(17),
    PCM_96K(18),
    PCM_88K2(19),
    PCM_48K(20),
    PCM_44K1(21),
    PCM_OUT_BIT(22),
    VOL_CONTROL(23),
    DSD64(24),
    DSD128(25),
    DSD256(26),
    DSD512(27),
    TOTAL(28),;

    public int value;

    SettingKey(int value) {
        this.value = value;
    }

    /**
     * Linear scan; codes below 6, such as 0, and codes above 28 return null.
     */
    static public SettingKey fromValue(int value) {
        SettingKey[] keys = values();
        for (SettingKey key : keys) {
            if (key.getValue() == value) {
                return key;
            }
        }
        return null;
    }


    public int getValue() {
        return value;
    }
}
