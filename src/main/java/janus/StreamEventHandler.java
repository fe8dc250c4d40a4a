package janus;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * The events of one plugin handle.
 */
public interface StreamEventHandler {
    /**
     * A plugin event: msg is the plugin's data, jsep the SDP it carries, else null.
     */
    void onMessage(JSONObject msg, JSONObject jsep);

    PluginType getPluginType();

    void onAttached(PluginHandle handle);

    void onDetached();

    void onRemoteStream(MediaStream stream);

    void onLocalStream(MediaStream stream);

    /**
     * For an event carrying "error", this is called before onMessage gets the same event.
     */
    void onError(String e);
}
