/*
 * Package-private abstract class extending AbstractSequenceLayer, declaring no members itself.
 */
package app.text;

abstract class AbstractSequenceImpl extends AbstractSequenceLayer {
}
