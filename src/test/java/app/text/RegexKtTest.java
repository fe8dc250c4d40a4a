/*
 * Checks RegexKt.find's group list and RegexKt.range's bounds against java.util.regex results.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import ranges.IndexRange;

public class RegexKtTest {

    @Test
    public void findAndRangeOnAMatch() {
        String input = "id=42;";
        Matcher matcher = Pattern.compile("(\\w+)=(\\d+)(x)?").matcher(input);
        MatchGroups match = RegexKt.find(matcher, 0, input);
        // Groups come back in order with the whole match first. The optional (x) group took no
        // part, so it is null.
        assertEquals(Arrays.asList("id=42", "id", "42", null), match.groups());

        IndexRange range = RegexKt.range(matcher, 2);
        // In "id=42;", group 2 ("42") spans from 3 up to, but not including, 5.
        assertEquals(3, range.getStart());
        assertEquals(5, range.getEnd());
        assertEquals("42", input.substring(range.getStart(), range.getEnd()));

        // a group that took no part: the empty range at -1
        IndexRange none = RegexKt.range(matcher, 3);
        assertEquals(-1, none.getStart());
        assertEquals(-1, none.getEnd());
    }

    @Test
    public void findOnNoMatch() {
        String input = "id=42;";
        Matcher matcher = Pattern.compile("\\d+").matcher(input);
        // A search from 5 starts past "42" (indices 3 to 5), where only ";" is left, so it returns
        // null. A new search from 0 finds "42".
        assertNull(RegexKt.find(matcher, 5, input));
        assertEquals(Arrays.asList("42"), RegexKt.find(matcher, 0, input).groups());
    }
}
