package unnamed;

/**
 * A reference to a callable of an owner class, bound to a receiver. Its reflected form is supplied
 * by the concrete subclass and cached by the caller in {@code reflected}. {@code isTopLevel} is
 * taken for the callers' constructor form; nothing reads it.
 */
public abstract class CallableReference implements KCallable {
    /**
     * May be null for an unbound reference; the property test shows unbound references equal only
     * other unbound ones.
     */
    protected final Object receiver;

    private final Class owner;

    protected final String name;

    protected final String signature;

    protected KCallable reflected;

    public CallableReference(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    public Class getOwner() {
        return this.owner;
    }

    /**
     * A subclass may return itself when there is no separate reflected form.
     */
    protected abstract KCallable computeReflected();
}
