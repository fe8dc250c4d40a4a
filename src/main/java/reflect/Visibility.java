package reflect;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Visibility levels that a callable can report.
 */
public enum Visibility {
  PUBLIC, PROTECTED, INTERNAL, PRIVATE;

  static {
    $ENTRIES = EnumEntriesKt.enumEntries(values());
  }

  private final static EnumEntries $ENTRIES;
}
