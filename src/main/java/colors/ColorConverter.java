package colors;

/**
 * Colour ints to the "#RRGGBB" text the chat messages carry.
 */
public class ColorConverter {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * The alpha is dropped: 0xFF1E88E5 gives "#1E88E5".
         */
        public String toHex(int color) {
            // %06X zero-pads to six digits, so 0xFF0000FF gives "#0000FF", not "#FF".
            return String.format("#%06X", 0xFFFFFF & color);
        }
    }
}
