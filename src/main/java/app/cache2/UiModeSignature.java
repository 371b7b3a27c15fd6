/*
 * Glide Key that joins the app-version signature with the night-mode bits of the current
 * configuration, so the same image is cached separately per mode. updateDiskCacheKey digests the
 * inner key first and then the mode, while equals and hashCode compare both parts.
 */
package app.cache2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.util.Util;

public final class UiModeSignature implements Key {

    public final int uiMode;
    public final Key key;

    /**
     * key is not null-checked here, yet equals and updateDiskCacheKey call methods on it, so
     * callers must pass a non-null Key.
     */
    public UiModeSignature(int uiMode, Key key) {
        this.uiMode = uiMode;
        this.key = key;
    }

    @NonNull
    public static Key create(@NonNull Context context) {
        Key key = AppVersionSignature.getSignature(context);
        // keep only the night-mode bits of the UI mode
        int uiMode = context.getResources().getConfiguration().uiMode & 0x30;
        return new UiModeSignature(uiMode,key);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        key.updateDiskCacheKey(messageDigest);

        ByteBuffer buffer = ByteBuffer.allocate(4);
        // ByteBuffer writes big-endian, so uiMode 0x20 adds the bytes 00 00 00 20 after the inner
        // key's bytes.
        buffer.putInt(uiMode);
        messageDigest.update(buffer.array());
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof UiModeSignature){
            UiModeSignature that=(UiModeSignature)o;
            return (uiMode==that.uiMode)&&key.equals(that.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(key,uiMode);
    }
}
