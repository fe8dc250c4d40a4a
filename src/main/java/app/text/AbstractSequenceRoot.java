package app.text;

/**
 * Root of the sequence class chain; it declares no members.
 */
abstract class AbstractSequenceRoot {
}
