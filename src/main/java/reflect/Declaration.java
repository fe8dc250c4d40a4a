package reflect;

/**
 * Marker for a reflected declaration; it declares no members.
 */
public interface Declaration {
}
