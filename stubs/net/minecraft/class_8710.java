// Stand-in for the Minecraft client's CustomPayload (intermediary class_8710): only what the mod calls.
package net.minecraft;

/** A custom payload: a value sent on a channel named by its id. */
public interface class_8710 {

    /** The id of this payload's type. */
    class_9154<? extends class_8710> method_56479();

    /**
     * The typed id of a payload type (CustomPayload.Id).
     *
     * @param id the channel name (stand-in accessor)
     */
    record class_9154<T extends class_8710>(class_2960 id) {
    }
}
