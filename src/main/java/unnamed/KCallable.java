/*
 * Marker interface for callable references; it declares no members.
 */
package unnamed;

public interface KCallable {
}
