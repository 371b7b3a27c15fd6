/*
 * Static byte helpers: range comparison, a bounds check, unchecked rethrow of any Throwable, and
 * byte-order reversal of ints and shorts.
 */
package util.bytes;

import java.nio.charset.Charset;

public final class ByteUtils {
  public static final Charset utf8 = Charset.forName("UTF-8");

  /**
   * Performs no bounds checks, so indexes past either array throw ArrayIndexOutOfBoundsException.
   * A count of zero gives true.
   */
  public static boolean rangeEquals(byte[] a, final int aOffset, byte[] b, final int bOffset, final int byteCount) {
    for(int i = 0; i < byteCount; ++i) {
      if(a[i + aOffset] != b[i + bOffset]) {
        return false;
      }
    }

    return true;
  }

  public static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // The OR of offset and count is negative if either one is. Example: size 10, offset 4, count 7
    // fails because 10 - 4 < 7.
    if((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
    }
  }

  public static void throwUnchecked(Throwable e) {
    sneakyRethrow(e);
  }

  @SuppressWarnings("unchecked")
  public static <T extends Throwable> void sneakyRethrow(Throwable t) throws T {
    // The unchecked cast lets a checked exception be thrown without declaring it, because T is
    // inferred as an unchecked type at the call site.
    throw (T) t;
  }

  public static int reverseInt(int i) {
    // Swaps the byte order, e.g. 0x11223344 becomes 0x44332211.
    return (i & 255) << 24 | (-16777216 & i) >>> 24 | (16711680 & i) >>> 8 | (65280 & i) << 8;
  }

  public static short reverseShort(short s) {
    // Swaps the two bytes, e.g. 0x1234 becomes 0x3412.
    return (short) ((255 & s) << 8 | (65280 & s) >>> 8);
  }
}
