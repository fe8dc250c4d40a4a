package janus;

import org.json.JSONObject;

/**
 * A request to a plugin: body holds "message" (the plugin's request) and, with it, "jsep".
 */
public class JanusMessage {
    private final JSONObject body;

    public JanusMessage(JSONObject body) {
        this.body = body;
    }

    /**
     * Null when the body has no "message" object.
     */
    public JSONObject getMessage() {
        return body.optJSONObject("message");
    }

    /**
     * Null when the body has no "jsep" object; sendMessage then leaves "jsep" out.
     */
    public JSONObject getJsep() {
        return body.optJSONObject("jsep");
    }
}
