package app.channels;

import E0.Y0;

/**
 * Holds one Y0 waiter. toString wraps the waiter's own text.
 */
final class SelectWaiter {
    public final Y0 waiter;

    public SelectWaiter(Y0 waiter) {
        this.waiter = waiter;
    }

    public String toString() {
        return "WaiterEB(" + this.waiter + ')';
    }
}
