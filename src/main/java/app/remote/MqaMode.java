package app.remote;

/**
 * MQA modes whose labels are the strings "false", "true" and "MQAStudio".
 */
public enum MqaMode {
    OFF("false"),
    MQA("true"),
    MQA_STUDIO("MQAStudio"),;

    public String label;

    MqaMode(String label) {
        this.label = label;
    }

    /**
     * Ignores case, so "TRUE" returns MQA. Null or an unmatched label returns null.
     */
    public static MqaMode fromLabel(String label) {
        if (label == null) {
            return null;
        }

        MqaMode[] modes = values();
        for (MqaMode mode : modes) {
            if (label.equalsIgnoreCase(mode.getLabel())) {
                return mode;
            }
        }

        return null;
    }

    public String getLabel() {
        return label;
    }
}
