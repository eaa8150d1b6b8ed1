package app.text;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import java.util.List;

/** Protobuf-lite message TextsResponse { repeated Text texts = 1; }: the app's texts. */
public final class TextsResponse extends GeneratedMessageLite<TextsResponse, TextsResponse.Builder> {
    private static final TextsResponse DEFAULT_INSTANCE = new TextsResponse();
    private Internal.ProtobufList<Text> texts_ = emptyProtobufList();

    static {
        GeneratedMessageLite.registerDefaultInstance(TextsResponse.class, DEFAULT_INSTANCE);
    }

    public static TextsResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public List<Text> getTextsList() {
        return texts_;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<TextsResponse, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder addTexts(Text text) {
            copyOnWrite();
            if (!instance.texts_.isModifiable()) instance.texts_ = mutableCopy(instance.texts_);
            instance.texts_.add(text);
            return this;
        }
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: return new TextsResponse();
            case NEW_BUILDER: return new Builder();
            case BUILD_MESSAGE_INFO: return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"texts_", Text.class});
            case GET_DEFAULT_INSTANCE: return DEFAULT_INSTANCE;
            case GET_PARSER: return new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            case GET_MEMOIZED_IS_INITIALIZED: return (byte) 1;
            default: return null;
        }
    }
}
