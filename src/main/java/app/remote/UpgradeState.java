package app.remote;

/**
 * Firmware upgrade states coded 0 to 6.
 */
public enum UpgradeState {
    kIdle(0),
    kChecking(1),
    kDownloading(2),
    kUpgrading(3),
    kCheckDone(4),
    kCancelUpgrade(5),
    kDownloadingAndUpgrade(6);

    public int value;

    UpgradeState(int value) {
        this.value = value;
    }

    /**
     * Linear scan; any code outside 0 to 6 returns null.
     */
    public static UpgradeState fromValue(int value) {
        UpgradeState[] upgradeStates = values();
        for (UpgradeState state : upgradeStates) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
