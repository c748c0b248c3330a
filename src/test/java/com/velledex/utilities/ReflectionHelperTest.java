/*
 * Checks that ReflectionHelper calls private methods through an explicit declaring class and reads
 * fields by name with fallbacks. Base and Derived give it private members at two levels, so the
 * asserts show that method lookup reaches a superclass while field lookup stays on the object's
 * own class.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.exceptions.NotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReflectionHelperTest {
    /**
     * Base holds only private or protected members, so each call below must go through reflection.
     */
    static class Base {
        private int count = 7;

        private String describe(CharSequence what, Number times) {
            return what + " x" + times;
        }

        private int twice(int n) {
            return 2 * n;
        }

        protected int fail() {
            throw new IllegalStateException("fails");
        }
    }

    static class Derived extends Base {
        private final String label = "derived";
        private final Object nothing = null;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void findsAndCallsMethodsDeclaredHereOrAbove() throws Exception {
        // The arguments "ping" and 3 are matched to the CharSequence and Number parameters, so the
        // lookup accepts supertypes. The Derived instance is accepted because Base.class names the
        // declaring class.
        assertEquals("ping x3", ReflectionHelper.callMethod("describe", Base.class, new Derived(), "ping", 3));
        // A boxed Integer 21 fills the primitive int parameter, and the result 42 comes back
        // boxed.
        assertEquals(42, ReflectionHelper.callMethod("twice", Base.class, new Base(), 21));
        assertTrue(ReflectionHelper.isMethodAvailable("describe", Derived.class, String.class, Integer.class));
        // Integer is not a CharSequence, so no describe overload matches.
        assertFalse(ReflectionHelper.isMethodAvailable("describe", Derived.class, Integer.class, Integer.class));
        // hashCode is declared only on Object, and the helper does not report it for Derived.
        assertFalse(ReflectionHelper.isMethodAvailable("hashCode", Derived.class));
        // The invoked method throws, so the given default of -1 is returned instead.
        assertEquals(-1, ReflectionHelper.callMethodWithDefault(-1, "fail", Base.class, new Base()));
    }

    @Test
    public void readsFieldsOfTheRuntimeClassOnly() throws Exception {
        Derived derived = new Derived();
        assertEquals("derived", ReflectionHelper.getField(derived, "label"));
        assertEquals("derived", ReflectionHelper.getFieldAsString(derived, "label", "none"));
        assertEquals(7, ReflectionHelper.getFieldAsInt(new Base(), "count", 0));
        // count is declared on Base, not Derived, so the lookup misses and the default 0 is
        // returned.
        assertEquals(0, ReflectionHelper.getFieldAsInt(derived, "count", 0));
        // label holds a String, not an int, so the default 5 is returned.
        assertEquals(5, ReflectionHelper.getFieldAsInt(derived, "label", 5));
        assertEquals("none", ReflectionHelper.getFieldAsString(derived, "missing", "none"));
        // The field exists but holds null, which also yields the default.
        assertEquals("none", ReflectionHelper.getFieldAsString(derived, "nothing", "none"));
        try {
            ReflectionHelper.getField(derived, "count");
            throw new AssertionError("an inherited field was read");
        } catch (NotFoundException expected) {
            // declared on Base
        }
    }
}
