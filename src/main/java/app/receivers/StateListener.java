package app.receivers;

public interface StateListener {
    /**
     * Called when the soft keyboard is shown (true) or hidden (false).
     */
    void onChanged(boolean visible);
}
