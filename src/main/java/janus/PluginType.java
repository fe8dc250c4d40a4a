package janus;

/**
 * The Janus plugins the app attaches to.
 */
public enum PluginType {
    JANUS_STREAMING("janus.plugin.streaming"),
    JANUS_VIDEO_ROOM("janus.plugin.videoroom");

    private final String name;

    PluginType(String name) {
        this.name = name;
    }

    /**
     * The Janus plugin name, as in "janus.plugin.videoroom".
     */
    public String getName() {
        return name;
    }
}
