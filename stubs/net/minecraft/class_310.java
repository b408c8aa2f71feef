// Stand-in for the Minecraft client (intermediary class_310): only what the mod calls.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The client: its player, and a queue of tasks that the host runs in order on its own thread. */
public class class_310 {

    private static class_310 instance;

    /** The local player, or null when not in a world. */
    public class_746 field_1724;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** The running client. */
    public static class_310 method_1551() {
        return instance;
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // --- Host side (not part of the real API) ---

    /** Makes a new client the running one, with no player and no tasks. */
    public static class_310 start() {
        instance = new class_310();
        return instance;
    }

    /** Runs queued tasks in order, including those they queue, until none is left; returns how many ran. */
    public int runTasks() {
        int count = 0;
        for (Runnable task; (task = tasks.poll()) != null; count++) {
            task.run();
        }
        return count;
    }
}
