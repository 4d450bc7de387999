/*
 * Mutable holder that pairs an AsyncAction handler, null until set, with a timeout in
 * milliseconds.
 */
package app.auth;

public final class RequestPolicy {
    private AsyncAction handler;
    private long timeoutMillis;

    public final AsyncAction getHandler() {
        return this.handler;
    }

    public final long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    public final void setHandler(AsyncAction asyncAction) {
        this.handler = asyncAction;
    }

    public final void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * The timeout starts at 3000 ms, i.e. 3 seconds, until setTimeoutMillis changes it.
     */
    public RequestPolicy() {
        timeoutMillis = 3000;
    }
}
