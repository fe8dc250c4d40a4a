package app.receivers;

public interface StateListener {
    /**
     * Called with the new connection state; true means connected.
     */
    void onChanged(boolean connected);
}
