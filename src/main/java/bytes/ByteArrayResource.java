/*
 * Wraps a non-null byte array as a Glide resource; the reported size is the array length and
 * recycling does nothing.
 */
package bytes;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource<byte[]> {
    public final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    // Size of the wrapped data in bytes
    @Override
    public int getSize() {
        return this.data.length;
    }

    @Override
    @NonNull
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    @NonNull
    public byte[] get() {
        return this.data;
    }

    /**
     * Releases nothing; the array stays reachable through the public data field after recycling.
     */
    @Override
    public void recycle() {
    }
}
