/*
 * Stores an arity fixed at construction for subclasses to report.
 */
package unnamed;

public abstract class ArityBase {
    private final int arity;

    public ArityBase(int arity) {
        this.arity = arity;
    }

    public int getArity() {
        return this.arity;
    }
}
