/*
 * Package-private abstract step between AbstractSequenceLevel and its subclasses; empty.
 */
package app.text;

abstract class AbstractSequenceLayer extends AbstractSequenceLevel {
}
