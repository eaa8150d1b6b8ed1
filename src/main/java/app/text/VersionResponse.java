package app.text;

import com.google.protobuf.GeneratedMessageLite;

/** Protobuf-lite message VersionResponse { int64 version = 1; }: the version of the app's texts. */
public final class VersionResponse extends GeneratedMessageLite<VersionResponse, VersionResponse.Builder> {
    private static final VersionResponse DEFAULT_INSTANCE = new VersionResponse();
    private long version_;

    static {
        GeneratedMessageLite.registerDefaultInstance(VersionResponse.class, DEFAULT_INSTANCE);
    }

    public static VersionResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public long getVersion() {
        return version_;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<VersionResponse, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setVersion(long version) {
            copyOnWrite();
            instance.version_ = version;
            return this;
        }
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: return new VersionResponse();
            case NEW_BUILDER: return new Builder();
            case BUILD_MESSAGE_INFO: return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0002", new Object[]{"version_"});
            case GET_DEFAULT_INSTANCE: return DEFAULT_INSTANCE;
            case GET_PARSER: return new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            case GET_MEMOIZED_IS_INITIALIZED: return (byte) 1;
            default: return null;
        }
    }
}
