/*
 * Conversion modes with display labels. fromLabel ignores case, so "dsd to pcm" returns DSD2PCM;
 * null or an unmatched label returns null.
 */
package app.remote;

public enum ConversionType {
    DSD2PCM("DSD to PCM"),
    DSD2DOP("DSD to DoP"),
    PCM2DSD("PCM to DSD"),
    PCM2DOP("PCM to DoP"),
    ;

    public final String label;

    ConversionType(String label) {
        this.label = label;
    }

    public static ConversionType fromLabel(String label) {
        if (label == null) {
            return null;
        }

        ConversionType[] modes = values();
        for (ConversionType mode : modes) {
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
