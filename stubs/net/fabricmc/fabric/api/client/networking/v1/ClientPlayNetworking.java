// Stand-in for Fabric API's ClientPlayNetworking: only what the mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

/** The client's side of custom payloads in play: receivers for what arrives, and sending. */
public final class ClientPlayNetworking {

    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Consumer<class_8710> connection;

    private ClientPlayNetworking() {
    }

    /** Registers the receiver of a payload type; returns false, keeping the old one, if it has one. */
    public static <T extends class_8710> boolean registerGlobalReceiver(
            class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends a payload to the server; fails when not connected. */
    public static void send(class_8710 payload) {
        Consumer<class_8710> server = connection;
        if (server == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        server.accept(payload);
    }

    /** Handles a received payload of type {@code T}. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver gets besides the payload. */
    @FunctionalInterface
    public interface Context {
        /** The client. */
        class_310 client();
    }

    // --- Host side (not part of the real API) ---

    /** The receiver registered for a channel, or null. */
    public static PlayPayloadHandler<?> receiver(class_2960 id) {
        return RECEIVERS.get(id);
    }

    /** Hands a received payload to its receiver; returns false if its type has none. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(class_8710 payload, Context context) {
        PlayPayloadHandler<class_8710> handler =
                (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, context);
        return true;
    }

    /** Sets where {@link #send} goes: the server's end of the connection, or null for none. */
    public static void connect(Consumer<class_8710> server) {
        connection = server;
    }

    /** Forgets the receivers and the connection, as for a fresh client. */
    public static void reset() {
        RECEIVERS.clear();
        connection = null;
    }
}
