/*
 * Wraps an opaque byte array as a custom network payload under the modguard:verify identifier,
 * with a codec that writes the bytes as they are and reads them back.
 */
package org.talrilio;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record RawPayload(byte[] data) implements class_8710 {

    public static final class_8710.class_9154<RawPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("modguard", "verify"));

    public static final class_9139<class_2540, RawPayload> CODEC =
            class_9139.method_56438(
                    (RawPayload value, class_2540 buf) -> buf.method_52983(value.data()),
                    (class_2540 buf) -> {
                        // The reader takes every remaining readable byte, so the payload must be
                        // the last data in the buffer.
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new RawPayload(bytes);
                    }
            );

    @Override
    public class_8710.class_9154<RawPayload> method_56479() { return ID; }
}
