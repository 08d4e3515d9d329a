/*
 * Pairs a handler with the time it was wrapped, in epoch milliseconds, so LemonEventManager.check
 * can time out stale request handlers.
 */
package tech.ixdevel.event;

public class EventWrapper {

    private long timestamp;

    private BaseEventHandler handler;

    public long getTimestamp() {
        return timestamp;
    }

    public BaseEventHandler getHandler() {
        return handler;
    }

    public EventWrapper(BaseEventHandler handler) {
        this.handler = handler;

        this.timestamp = System.currentTimeMillis();
    }
}
