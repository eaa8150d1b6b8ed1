package rpcmeta;

import java.util.LinkedHashMap;

/** A call's metadata: header names and values, in the order they were put. */
public final class Metadata extends LinkedHashMap<String, String> {
}
