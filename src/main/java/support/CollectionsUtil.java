package support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionsUtil {
    private CollectionsUtil() {
    }

    /** A list copy, in the collection's order. */
    public static List toList(Collection collection) {
        return new ArrayList(collection);
    }
}
