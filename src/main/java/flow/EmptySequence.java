package flow;

import i0.B_2;

import java.util.Iterator;

/**
 * Singleton sequence with no elements; every index yields the same instance.
 */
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
    return B_2.a;
  }
}
