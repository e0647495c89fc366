/*
 * Final subclass that passes the given arity straight to ArityBase.
 */
package unnamed;

public final class ArityAdapter extends ArityBase {
    public ArityAdapter(int arity) {
        super(arity);
    }
}
