package helper;

/**
 * Told by GiftAdapter when a gift has been picked, so the gift panel that listens can close.
 */
public interface GiftSendListener {
    /**
     * Takes no gift data; the listener only closes its panel.
     */
    void closePanel();
}
