package util;

/** Joins the parts of a page call; a null part reads "null", as in a string concatenation. */
public final class JsStrings {
    private JsStrings() {
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
