/*
 * Combines java.util.Collection with CollectionMarker and adds no methods.
 */
package app.text;

import java.util.Collection;

import markers.CollectionMarker;

public interface ChainedCollection<E> extends Collection<E>, CollectionMarker {
}
