package support;

/**
 * Told by a conversation request what the server answered about the open conversation: its id,
 * and its state (1 when the other side is a streamer of the "HG" message kind).
 */
public interface ChatCallbacks {

    void setMsgId(String msgId);

    /**
     * The state is an int flag, not a boolean; 1 marks the streamer case.
     */
    void setOtherPuber(int isOtherPuber);
}
