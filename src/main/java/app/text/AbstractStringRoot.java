package app.text;

/**
 * Root of the string class chain; it declares no members.
 */
abstract class AbstractStringRoot {
}
