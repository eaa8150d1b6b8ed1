package app.text;

import com.google.protobuf.GeneratedMessageLite;

/** Protobuf-lite message VersionRequest { string app = 1; }: the app whose text version is asked. */
public final class VersionRequest extends GeneratedMessageLite<VersionRequest, VersionRequest.Builder> {
    private static final VersionRequest DEFAULT_INSTANCE = new VersionRequest();
    private String app_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(VersionRequest.class, DEFAULT_INSTANCE);
    }

    public static VersionRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public String getApp() {
        return app_;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<VersionRequest, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setApp(String app) {
            copyOnWrite();
            instance.app_ = app;
            return this;
        }
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: return new VersionRequest();
            case NEW_BUILDER: return new Builder();
            case BUILD_MESSAGE_INFO: return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0208", new Object[]{"app_"});
            case GET_DEFAULT_INSTANCE: return DEFAULT_INSTANCE;
            case GET_PARSER: return new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            case GET_MEMOIZED_IS_INITIALIZED: return (byte) 1;
            default: return null;
        }
    }
}
