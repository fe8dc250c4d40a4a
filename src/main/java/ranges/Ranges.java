package ranges;

public abstract class Ranges {
  /**
   * Indices from start up to, not including, end.
   */
  public static IndexRange until(int start, int end) {
    // until(2, 5) covers 2, 3 and 4; until(5, 5) is empty.
    return new IndexRange(start, end);
  }
}
