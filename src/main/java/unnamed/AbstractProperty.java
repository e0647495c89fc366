/*
 * Represents a property reference identified by owner, name, signature and bound receiver. It
 * lazily computes a reflected form through computeReflected and caches it in the inherited
 * reflected field. equals compares those fields directly against another AbstractProperty, and
 * otherwise defers to the other KProperty's own equals. toString prefers the reflected text.
 */
package unnamed;

import java.util.Objects;

public abstract class AbstractProperty extends CallableReference implements KProperty {
    /**
     * The only constructor sets this to false, so getReflected always takes the caching path.
     */
    public final boolean syntheticJavaProperty;

    public AbstractProperty(Object receiver, Class owner, String name, String signature) {
        super(receiver, owner, name, signature, true);
        syntheticJavaProperty = false;
    }

    public final KCallable getReflected() {
        if (syntheticJavaProperty) {
            return this;
        }
        // The field is read into a local once, so the value computed here is both stored and
        // returned.
        KCallable localReflected = this.reflected;
        if (localReflected == null) {
            localReflected = computeReflected();
            this.reflected = localReflected;
        }
        return localReflected;
    }

    @Override
    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof AbstractProperty) {
                CallableReference that = (AbstractProperty) other;
                return getOwner().equals(that.getOwner()) && name.equals(that.name) && signature.equals(that.signature) && Objects.equals(receiver, that.receiver);
            }
            // Any other KProperty is compared against the reflected form, using the other object's
            // equals.
            return other instanceof KProperty ? other.equals(getReflected()) : false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The receiver is left out, so objects that equals treats as equal still share a hash.
        return (((getOwner().hashCode() * 31) + name.hashCode()) * 31) + signature.hashCode();
    }

    @Override
    public final String toString() {
        KCallable reflected = getReflected();
        if (reflected != this) {
            return reflected.toString();
        }
        return "property " + name + " (Kotlin reflection is not available)";
    }
}
