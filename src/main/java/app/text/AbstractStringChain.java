package app.text;

/**
 * Root of the regex match class chain; it declares no members.
 */
public abstract class AbstractStringChain {
}
