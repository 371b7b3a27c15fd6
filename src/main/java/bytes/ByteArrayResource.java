package bytes;

import androidx.annotation.NonNull;

import f.u_2;

import y.k_2;

public class ByteArrayResource implements u_2<byte[]> {
    public final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = k_2.d(data);
    }

    // Size of the wrapped data in bytes
    @Override
    public int a() {
        return this.data.length;
    }

    @Override
    @NonNull
    public Class<byte[]> b() {
        return byte[].class;
    }

    @Override
    @NonNull
    public byte[] get() {
        return this.data;
    }

    /**
     * Nothing is released here; the array stays reachable through data and get().
     */
    @Override
    public void recycle() {
    }
}
