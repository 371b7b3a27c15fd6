package app.cache2;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class ObjectKey implements Key {

    public final Object value;

    public ObjectKey(@NonNull Object object){
        // The value goes through checkNotNull here. The methods below dereference it without
        // checking again.
        this.value= Preconditions.checkNotNull(object);
    }

    /**
     * The digest uses value.toString() in Key.CHARSET, but equals uses value.equals. Two
     * unequal values with the same text therefore produce the same digest.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(value.toString().getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey){
            ObjectKey other=(ObjectKey)o;
            return value.equals(other.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" +
                "object=" + value +
                '}';
    }
}
