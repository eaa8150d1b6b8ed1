/*
 * Builds a call's request headers as flat name, value pairs and stores them on the stream state.
 */
package transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rpcmeta.Metadata;

public final class StreamStart {
    private StreamStart() {
    }

    /** Starts the stream with its request headers: method, path, then the call's metadata. */
    public static void start(ClientStream.State state, Metadata headers, String path) {
        // Pseudo-headers lead and metadata follows in insertion order, e.g. te: trailers gives
        // :method, POST, :path, /p, te, trailers.
        List<String> request = new ArrayList<>(Arrays.asList(":method", state.stream.useGet ? "GET" : "POST", ":path", path));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.add(header.getKey());
            request.add(header.getValue());
        }
        state.requestHeaders = request.toArray(new String[0]);
    }
}
