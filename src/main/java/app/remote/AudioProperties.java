package app.remote;

/**
 * Processing flags of the renderer's current stream: the input kind, the DSD/DoP output and the
 * phase-inversion and de-emphasis filters.
 */
public class AudioProperties {
    public boolean invertPhase;
    public boolean deEmphasis;
    public boolean dop;
    public boolean dsd;
    public boolean dsdInput;
    public boolean pcmInput;
}
