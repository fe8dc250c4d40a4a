package janus;

import org.json.JSONObject;

/**
 * One offer or answer made by a plugin handle.
 */
public interface ResponseCallback {
    /**
     * The local description, {"type":..,"sdp":..}, to send to the plugin.
     */
    void onSuccess(JSONObject jsep);

    /**
     * Read for every offer or answer. The send options count only when the handle's connection is
     * first made.
     */
    PluginOptions getMediaOptions();

    /**
     * True: candidates are sent one by one as they are found; false: the description is handed
     * over once gathering is complete, with the candidates in it.
     */
    Boolean useTrickle();

    /**
     * The remote offer to answer; null when making an offer.
     */
    JSONObject getJsep();

    /**
     * Holds the error text of a failed SDP step or an unreadable offer.
     */
    void onError(String error);
}
