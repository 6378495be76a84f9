// Stand-in for the Bukkit API type org.bukkit.event.Event, written for the plug-in's own build; not the real server.
package org.bukkit.event;

/** Something that happened, handed to the listeners' @EventHandler methods. */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    /** An asynchronous event is fired off the main thread. */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
