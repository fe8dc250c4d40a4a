/*
 * Package-private abstract subclass of SequenceBase with no added members.
 */
package flow;

abstract class AbstractSequence extends SequenceBase {
}
