/*
 * Single-method interface; RegexKt returns it, as a MatcherMatch, for successful finds.
 */
package app.text;

import java.util.List;

public interface MatchGroups {
   List groups();
}
