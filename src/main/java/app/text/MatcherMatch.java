package app.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

/**
 * One match of a Matcher, kept as it was when found. groups() lists group 0 (the whole match)
 * and then each group's text, null for a group that did not take part.
 */
final class MatcherMatch extends AbstractRegexMatch implements MatchGroups {
   private final MatchResult result;

   // input is the text the matcher runs over; the snapshot already holds its groups.
   MatcherMatch(Matcher matcher, CharSequence input) {
      // The snapshot is unaffected by later find or reset calls on the matcher.
      this.result = matcher.toMatchResult();
   }

   public List groups() {
      List groups = new ArrayList();
      // The bound includes groupCount, so the list has groupCount + 1 items with the whole match
      // first.
      for (int i = 0; i <= result.groupCount(); i++) {
         groups.add(result.group(i));
      }
      return groups;
   }
}
