package flow;

import java.util.Iterator;

/**
 * Elements that can be walked with an iterator.
 */
public interface Sequence {

  /**
   * The iterator is raw, so callers cast the elements themselves.
   */
  Iterator iterator();
}
