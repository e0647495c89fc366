/*
 * Checks what AbstractProperty gives a subclass: equality by receiver and name, a hash that
 * ignores the receiver, equality with its own reflected form, fallback text when it has none, and
 * a reflected form computed only once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbstractPropertyTest {
    /** A property reference as a caller writes one; with no reflected form it stands for itself. */
    private static final class CountProperty extends AbstractProperty {
        final KCallable reflectedForm;
        /**
         * Counts computeReflected calls, so the test can show that getReflected caches its result.
         */
        int computed;

        CountProperty(Object receiver, String name, KCallable reflectedForm) {
            // Owner and signature are fixed here, so only the receiver and the name vary between
            // instances.
            super(receiver, AbstractPropertyTest.class, name, "getCount()I");
            this.reflectedForm = reflectedForm;
        }

        @Override
        protected KCallable computeReflected() {
            computed++;
            return reflectedForm == null ? this : reflectedForm;
        }
    }

    private static final class ReflectedProperty implements KProperty {
        @Override
        public String toString() {
            return "val count: Int";
        }
    }

    @Test
    public void equalityHashTextAndReflectedForm() {
        CountProperty a = new CountProperty("receiver", "count", null);
        CountProperty same = new CountProperty("receiver", "count", null);
        CountProperty otherReceiver = new CountProperty("other", "count", null);
        assertEquals(a, same);
        assertEquals(a.hashCode(), same.hashCode());
        assertNotEquals(a, otherReceiver);
        // The hash leaves out the receiver, so two unequal properties can share it.
        assertEquals(a.hashCode(), otherReceiver.hashCode());
        assertNotEquals(a, new CountProperty("receiver", "size", null));
        assertFalse(a.equals("count"));
        // A null receiver equals another null receiver but not a bound one.
        CountProperty unbound = new CountProperty(null, "count", null);
        assertEquals(unbound, new CountProperty(null, "count", null));
        assertNotEquals(unbound, a);

        ReflectedProperty reflected = new ReflectedProperty();
        CountProperty withReflected = new CountProperty("receiver", "count", reflected);
        // A property with a reflected form equals that form; one that reflects itself does not.
        assertTrue(withReflected.equals(reflected));
        assertFalse(a.equals(reflected));

        // With no reflected form, toString gives this fixed text; with one, it gives the form's
        // own text.
        assertEquals("property count (Kotlin reflection is not available)", a.toString());
        assertEquals("val count: Int", withReflected.toString());
        assertSame(reflected, withReflected.getReflected());
        withReflected.getReflected();
        // Across equals, toString and two getReflected calls the form was computed once, so it is
        // cached.
        assertEquals(1, withReflected.computed);
    }
}
