package transport;

/** A call's stream: its method, whether it goes as a GET, and the transport state it starts through. */
public final class ClientStream {
    public final Method method;
    public boolean useGet;
    public final State state = new State(this);

    public ClientStream(String fullMethodName) {
        method = new Method(fullMethodName);
    }

    public static final class Method {
        public final String fullName;

        Method(String fullName) {
            this.fullName = fullName;
        }
    }

    public static final class State {
        public final Object lock = new Object();
        final ClientStream stream;
        /** The request's headers once started: names and values in turn. */
        public String[] requestHeaders;

        State(ClientStream stream) {
            this.stream = stream;
        }
    }
}
