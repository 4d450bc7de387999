/*
 * Sends each value to the subscribers present when it is pushed. It keeps them in an immutable
 * array that an AtomicReference swaps by compare-and-set. onComplete or onError swaps in
 * TERMINATED and delivers the terminal signal once to the subscribers it removed. After that, late
 * subscribers get the stored throwable or a completion at once. Values pushed while nobody is
 * subscribed reach no one.
 */
package rx.subject;

import Je.f_2;
import se.l_2;
import te.c_2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class PublishSubject extends SubjectBase {

    PublishSubject() {
    }

    public static PublishSubject create() {
        return new PublishSubject();
    }

    // Sentinels: TERMINATED after completion or error, EMPTY while nobody is subscribed
    static final Subscription[] TERMINATED = new Subscription[0];
    static final Subscription[] EMPTY = new Subscription[0];
    /**
     * Compared by identity with TERMINATED and EMPTY, since both have length zero and only the
     * reference tells them apart.
     */
    final AtomicReference subscribers = new AtomicReference(EMPTY);
    /**
     * Written before the TERMINATED swap in onError, so a subscriber that sees TERMINATED also
     * reads this value.
     */
    Throwable throwable;

    @Override
    public void b(c_2 d) {
        if (subscribers.get() == TERMINATED) {
            // Only a terminated subject calls a() on d right away. Otherwise d is left alone.
            d.a();
        }
    }

    @Override
    protected void i(l_2 t) {
        Subscription parent = new Subscription(t, this);
        // t.b gets the Subscription before it is added, so a cancel inside t.b finds nothing to
        // remove, and the isCancelled check below removes it instead.
        t.b(parent);
        if (addSubscriber(parent)) {
            if (parent.isCancelled()) {
                removeSubscriber(parent);
            }
        } else {
            // addSubscriber returns false only for TERMINATED, so this replays the stored error,
            // or a completion when no error was set.
            Throwable ex = throwable;
            if (ex != null) {
                t.onError(ex);
            } else {
                t.onComplete();
            }
        }
    }

    // Copy-on-write add, retried until the compare-and-set wins
    boolean addSubscriber(Subscription inner) {
        Subscription[] curr;
        Subscription[] next;
        do {
            curr = (Subscription[]) subscribers.get();
            if (curr == TERMINATED) {
                return false;
            }
            int n = curr.length;
            // For example, with two subscribers next has length 3 and inner goes to index 2. A
            // lost race rebuilds from the fresh array.
            next = new Subscription[n + 1];
            System.arraycopy(curr, 0, next, 0, n);
            next[n] = inner;
        } while (!subscribers.compareAndSet(curr, next));

        return true;
    }

    void removeSubscriber(Subscription inner) {
        Subscription[] curr;
        Subscription[] next;
        do {
            curr = (Subscription[]) subscribers.get();
            if (curr == TERMINATED || curr == EMPTY) {
                return;
            }
            int n = curr.length;
            int j = -1;
            for (int i = 0; i < n; i++) {
                if (curr[i] == inner) {
                    j = i;
                    break;
                }
            }

            if (j < 0) {
                return;
            }
            // When the last subscriber leaves, the array goes back to the shared EMPTY sentinel.
            if (n == 1) {
                next = EMPTY;
            } else {
                // For example, removing B from [A, B, C] gives j = 1, so A is copied to next[0]
                // and C to next[1].
                next = new Subscription[n - 1];
                System.arraycopy(curr, 0, next, 0, j);
                System.arraycopy(curr, j + 1, next, j, n - j - 1);
            }
        } while (!subscribers.compareAndSet(curr, next));
    }

    @Override
    public void onComplete() {
        Subscription[] curr = (Subscription[]) subscribers.get();
        // A racing second caller still gets TERMINATED from getAndSet, whose length is zero, so it
        // notifies no one.
        if (curr == TERMINATED) {
            return;
        }
        Subscription[] next = (Subscription[]) subscribers.getAndSet(TERMINATED);
        Subscription[] targets = next;
        int count = next.length;
        for (int i = 0; i < count; ++i) {
            Subscription as = targets[i];
            as.complete();
        }
    }

    @Override
    public void onError(Throwable t) {
        f_2.c(t, "onError called with a null Throwable.");
        Subscription[] curr = (Subscription[]) subscribers.get();
        if (curr == TERMINATED) {
            // A second terminal error goes to Ke.a_2.p and not to any subscriber.
            Ke.a_2.p(t);
        } else {
            throwable = t;
            Subscription[] next = (Subscription[]) subscribers.getAndSet(TERMINATED);
            Subscription[] targets = next;
            int count = next.length;
            for (int i = 0; i < count; ++i) {
                Subscription as = targets[i];
                as.error(t);
            }
        }
    }

    @Override
    public void onNext(Object t) {
        f_2.c(t, "onNext called with a null value.");
        // This reads a snapshot, so subscribers added during the loop miss this value. After
        // termination the array is empty and nothing is sent.
        Subscription[] targets = (Subscription[]) subscribers.get();
        int count = targets.length;
        for (int i = 0; i < count; ++i) {
            Subscription as = targets[i];
            as.next(t);
        }
    }

    /**
     * The AtomicBoolean value is the cancelled flag, and signals are dropped once it is true.
     */
    static final class Subscription extends AtomicBoolean implements c_2 {
        final l_2 actual;
        final PublishSubject parent;

        Subscription(l_2 actual, PublishSubject parent) {
            this.actual = actual;
            this.parent = parent;
        }

        @Override
        public void a() {
            // compareAndSet makes sure only the first a() call removes the subscription.
            if (compareAndSet(false, true)) {
                parent.removeSubscriber(this);
            }
        }

        public boolean isCancelled() {
            return get();
        }

        public void complete() {
            if (!get()) {
                actual.onComplete();
            }
        }

        public void error(Throwable t) {
            // A cancelled subscriber's error goes to Ke.a_2.p instead of to actual.
            if (get()) {
                Ke.a_2.p(t);
            } else {
                actual.onError(t);
            }
        }

        public void next(Object t) {
            if (!get()) {
                actual.onNext(t);
            }
        }
    }
}
