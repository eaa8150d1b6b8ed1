/*
 * Static helpers that throw NullPointerException with a message naming the null parameter or
 * expression, and an equality test that accepts nulls.
 */
package checks;

/** Null checks that name what was null, and a null-safe equals. */
public final class NullChecks {
    private NullChecks() {
    }

    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkResult(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void checkNotNullValue(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Two nulls are equal, a null and a non-null are not, and otherwise a's own equals decides.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
