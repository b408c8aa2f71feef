// Stand-in for the Minecraft client's PacketByteBuf (intermediary class_2540): only what the mod calls.
package net.minecraft;

import java.util.Arrays;

/** A growable byte buffer with a write index and a read index, as a packet's body on the wire. */
public class class_2540 {

    private byte[] bytes = new byte[64];
    private int readerIndex;
    private int writerIndex;

    /** Bytes written and not yet read. */
    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** Appends all of {@code src}. */
    public class_2540 method_52983(byte[] src) {
        if (writerIndex + src.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + src.length));
        }
        System.arraycopy(src, 0, bytes, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }

    /** Reads exactly {@code dst.length} bytes into {@code dst}; fails if fewer are readable. */
    public class_2540 method_52979(byte[] dst) {
        if (dst.length > readableBytes()) {
            throw new IndexOutOfBoundsException(
                    "Reading " + dst.length + " bytes with only " + readableBytes() + " readable");
        }
        System.arraycopy(bytes, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }
}
