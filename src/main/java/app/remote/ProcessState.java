package app.remote;

/**
 * Processing states coded 0 to 7, then 100 and 101 for loading.
 */
public enum ProcessState {
    STATE_ANALYZING(0),
    STATE_DELETING(1),
    STATE_DOWNLOADING(2),
    STATE_EXTRACTING(3),
    STATE_LOADINGALBUMS(4),
    STATE_IDLE(5),
    STATE_FAIL(6),
    STATE_COMPLETE(7),
    STATE_LOADING(100),
    STATE_LOAD_SERVER(101);

    public int value;

    ProcessState(int value) {
        this.value = value;
    }

    /**
     * Searches by code because the codes jump from 7 to 100; 8, for example, returns null.
     */
    public static ProcessState fromValue(int value) {
        ProcessState[] processStates = values();
        for (ProcessState state : processStates) {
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
