package ranges;

/**
 * Half-open range of indices: start is included, end is not.
 */
public final class IndexRange {
  private final int start;
  private final int end;

  /**
   * Package-private, so it is built through Ranges.until. Start and end are kept as given.
   */
  IndexRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }
}
