/*
 * Static regex helpers: find searches from an index and wraps a hit as MatchGroups, and range
 * turns a group's offsets into an IndexRange.
 */
package app.text;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import ranges.IndexRange;
import ranges.Ranges;

public abstract class RegexKt {
   public static final MatchGroups find(Matcher matcher, int index, CharSequence input) {
      return findAt(matcher, index, input);
   }

   private static final MatchGroups findAt(Matcher matcher, int index, CharSequence input) {
      // Matcher.find(int) resets the matcher first and throws IndexOutOfBoundsException for an
      // index outside the input; no match yields null.
      return !matcher.find(index) ? null : new MatcherMatch(matcher, input);
   }

   public static final IndexRange range(MatchResult result, int index) {
      return groupRange(result, index);
   }

   private static final IndexRange groupRange(MatchResult result, int group) {
      return Ranges.until(result.start(group), result.end(group));
   }
}
