package reflect;

import n0.a_2;
import n0.b_2;

/**
 * Visibility levels that a callable can report.
 */
public enum Visibility {
  PUBLIC, PROTECTED, INTERNAL, PRIVATE;

  static {
    $ENTRIES = b_2.a(values());
  }

  private final static a_2 $ENTRIES;
}
