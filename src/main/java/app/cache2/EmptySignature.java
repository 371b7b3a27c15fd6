/*
 * Singleton Glide Key that writes nothing into the disk-cache digest; equals and hashCode are not
 * overridden, so equality is by identity.
 */
package app.cache2;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class EmptySignature implements Key {

    public static final EmptySignature INSTANCE=new EmptySignature();

    @NonNull
    public static EmptySignature getInstance(){
        return INSTANCE;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
