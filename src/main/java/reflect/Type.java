/*
 * Marker interface: a Declaration with no added members.
 */
package reflect;

public interface Type extends Declaration {
}
