/*
 * Marker for callables that are properties; it adds no members.
 */
package unnamed;

public interface KProperty extends KCallable {
}
