package headers;

import java.util.ArrayList;

/** Header lines being put together: names and values in turn. */
public final class HeadersBuilder {
    public final ArrayList<String> namesAndValues = new ArrayList<>();
}
