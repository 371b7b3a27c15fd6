package app.cache2;

import androidx.annotation.NonNull;

import app.transform.CacheKey;

import java.security.MessageDigest;

import app.util.Preconditions;

public final class ObjectKey implements CacheKey {

    public final Object value;

    public ObjectKey(@NonNull Object object){
        // The value goes through checkNotNull here. The methods below dereference it without
        // checking again.
        this.value= Preconditions.checkNotNull(object);
    }

    /**
     * The digest uses value.toString() in CacheKey.CHARSET, but equals uses value.equals. Two
     * unequal values with the same text therefore produce the same digest.
     */
    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        messageDigest.update(value.toString().getBytes(CacheKey.CHARSET));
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
