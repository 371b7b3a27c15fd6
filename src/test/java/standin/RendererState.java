package standin;

import app.remote.PlaybackState;

/**
 * What the stand-in renderer holds, read back by the tests.
 */
public final class RendererState {
    public static PlaybackState state() {
        return ShadowLuminController.renderer.state;
    }

    public static int currentId() {
        return ShadowLuminController.renderer.currentId;
    }

    /**
     * Unlike the other accessors, this calls the renderer's position() method rather than reading
     * a field.
     */
    public static int position() {
        return ShadowLuminController.renderer.position();
    }

    public static boolean repeat() {
        return ShadowLuminController.renderer.repeat;
    }

    public static boolean shuffle() {
        return ShadowLuminController.renderer.shuffle;
    }

    public static boolean mute() {
        return ShadowLuminController.renderer.mute;
    }

    public static int volume() {
        return ShadowLuminController.renderer.volume;
    }

    public static boolean standby() {
        return ShadowLuminController.renderer.standby;
    }

    /**
     * The private constructor stops instances; the class has only static members.
     */
    private RendererState() {
    }
}
