/*
 * Single shared empty sequence: iteration yields nothing, and any index, even a negative one,
 * returns the same EMPTY instance.
 */
package flow;

import kotlin.collections.EmptyIterator;

import java.util.Iterator;

final class EmptySequence implements Sequence, ElementSource {

  public static final EmptySequence EMPTY = new EmptySequence();

  private EmptySequence() {
  }

  @Override
  public EmptySequence getElement(int index) {
    return EMPTY;
  }

  @Override
  public Iterator iterator() {
    return EmptyIterator.INSTANCE;
  }
}
