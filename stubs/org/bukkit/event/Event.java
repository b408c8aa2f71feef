// Stand-in for the Paper event base. Stand-in only: the cancel flag lives here, so each
// cancellable event just declares Cancellable.
package org.bukkit.event;

public abstract class Event {

    private final boolean async;
    private boolean cancelled;

    protected Event() {
        this(false);
    }

    protected Event(final boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
