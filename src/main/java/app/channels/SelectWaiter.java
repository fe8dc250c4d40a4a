package app.channels;

import kotlinx.coroutines.Waiter;

/**
 * Holds one Waiter. toString wraps the waiter's own text.
 */
final class SelectWaiter {
    public final Waiter waiter;

    public SelectWaiter(Waiter waiter) {
        this.waiter = waiter;
    }

    public String toString() {
        return "WaiterEB(" + this.waiter + ')';
    }
}
