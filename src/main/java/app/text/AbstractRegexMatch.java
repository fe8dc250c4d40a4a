/*
 * Declares no members of its own; it only extends AbstractStringChain.
 */
package app.text;

public abstract class AbstractRegexMatch extends AbstractStringChain {
}
