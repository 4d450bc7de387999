/*
 * Mutable holder for one Gzip session, which is null until setSession is called.
 */
package app.auth;

public final class SessionHolder {
    private Gzip session;

    public final Gzip getSession() {
        return this.session;
    }

    public final void setSession(Gzip session) {
        this.session = session;
    }
}
