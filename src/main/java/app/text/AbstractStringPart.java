/*
 * Package-private abstract class extending AbstractStringRoot with no members.
 */
package app.text;

abstract class AbstractStringPart extends AbstractStringRoot {
}
