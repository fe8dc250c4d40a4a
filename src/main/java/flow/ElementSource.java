/*
 * A Sequence that can also return a Sequence for a given index.
 */
package flow;

public interface ElementSource extends Sequence {

  Sequence getElement(int index);
}
