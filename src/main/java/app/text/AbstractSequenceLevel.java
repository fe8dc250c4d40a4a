/*
 * Package-private abstract class over AbstractSequenceBase, adding no members.
 */
package app.text;

abstract class AbstractSequenceLevel extends AbstractSequenceBase {
}
