package app.remote;

/**
 * Digital output connectors coded 0 to 3, with no lookup from a code back to a constant.
 */
public enum DigitalOutput {
    BNC(0),
    COAXIAL(1),
    AES(2),
    OPTICAL(3),;

    public int value;

    DigitalOutput(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
