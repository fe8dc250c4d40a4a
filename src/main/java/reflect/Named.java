package reflect;

/**
 * Marker for a declaration that has a name; it declares no members.
 */
public interface Named {
}
