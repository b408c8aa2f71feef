// Stand-in for Fabric API's PayloadTypeRegistry: only what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * The codecs of the custom payload types in one direction of play: server to client (S2C) or
 * client to server (C2S).
 *
 * @param <B> the buffer type the codecs work on
 */
public final class PayloadTypeRegistry<B> {

    private static final PayloadTypeRegistry<class_2540> S2C = new PayloadTypeRegistry<>("S2C");
    private static final PayloadTypeRegistry<class_2540> C2S = new PayloadTypeRegistry<>("C2S");

    private final String direction;
    private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Payload types the server sends to the client. */
    public static PayloadTypeRegistry<class_2540> playS2C() {
        return S2C;
    }

    /** Payload types the client sends to the server. */
    public static PayloadTypeRegistry<class_2540> playC2S() {
        return C2S;
    }

    /** Registers the codec of a payload type; an id can be registered once per direction. */
    public synchronized <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.containsKey(id.id())) {
            throw new IllegalArgumentException(id.id() + " is already registered " + direction);
        }
        codecs.put(id.id(), codec);
    }

    // --- Host side (not part of the real API) ---

    /** The registered channel ids, in order of registration. */
    public synchronized Set<class_2960> ids() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(codecs.keySet()));
    }

    /** Writes a payload with its registered codec; fails if its type is not registered. */
    @SuppressWarnings("unchecked")
    public void encode(class_8710 payload, B buf) {
        ((class_9139<B, class_8710>) codec(payload.method_56479().id())).encode(buf, payload);
    }

    /** Reads a payload of the given channel with its codec; fails if bytes are left over. */
    public class_8710 decode(class_2960 id, B buf) {
        class_8710 payload = codec(id).decode(buf);
        if (buf instanceof class_2540 bytes && bytes.readableBytes() > 0) {
            throw new IllegalStateException(id + " left " + bytes.readableBytes() + " bytes unread");
        }
        return payload;
    }

    private synchronized class_9139<? super B, ? extends class_8710> codec(class_2960 id) {
        class_9139<? super B, ? extends class_8710> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalStateException(id + " is not registered " + direction);
        }
        return codec;
    }

    /** Forgets every registration in both directions, as for a fresh client. */
    public static void reset() {
        synchronized (S2C) {
            S2C.codecs.clear();
        }
        synchronized (C2S) {
            C2S.codecs.clear();
        }
    }
}
