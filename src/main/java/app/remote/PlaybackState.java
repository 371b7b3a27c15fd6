package app.remote;

/**
 * Playback states coded 0 to 4.
 */
public enum PlaybackState {
    LUMIN_PLAYING(0),
    LUMIN_PAUSED(1),
    LUMIN_STOPPED(2),
    LUMIN_BUFFERING(3),
    LUMIN_START(4);

    public int value;

    PlaybackState(int value) {
        this.value = value;
    }

    /**
     * Linear scan by code; any code outside 0 to 4 returns null.
     */
    public static PlaybackState fromValue(int value) {
        PlaybackState[] states = values();
        for (PlaybackState item : states) {
            if (value == item.getValue()) {
                return item;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
