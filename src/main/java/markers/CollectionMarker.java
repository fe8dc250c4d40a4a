package markers;

/**
 * Marker for the project's collection types; it declares no members.
 */
public interface CollectionMarker {
}
