// Stand-in for the Minecraft client's PacketCodec (intermediary class_9139): only what the mod calls.
package net.minecraft;

/**
 * Turns a value into bytes on a buffer and back.
 *
 * @param <B> the buffer type
 * @param <V> the value type
 */
public interface class_9139<B, V> {

    /** Writes {@code value} to {@code buf} (stand-in name; the host calls it). */
    void encode(B buf, V value);

    /** Reads one value from {@code buf} (stand-in name; the host calls it). */
    V decode(B buf);

    /** A codec from an encoder taking (value, buf) and a decoder taking buf. */
    static <B, V> class_9139<B, V> method_56438(Encoder<V, B> encoder, Decoder<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public void encode(B buf, V value) {
                encoder.encode(value, buf);
            }

            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }
        };
    }

    /** Writes a value to a buffer. */
    @FunctionalInterface
    interface Encoder<V, B> {
        void encode(V value, B buf);
    }

    /** Reads a value from a buffer. */
    @FunctionalInterface
    interface Decoder<B, V> {
        V decode(B buf);
    }
}
