package network

/** Kinds 6 (the DNS client) and 7 (the quality checker) of a connection; the files only create them. */
class NetworkRequestFactory(kind: Int)
