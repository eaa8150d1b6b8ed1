package app.text;

import com.google.protobuf.GeneratedMessageLite;

/** Text's builder: sets the fields of a copy of the message it builds. */
public final class TextBuilder extends GeneratedMessageLite.Builder<Text, TextBuilder> {
    TextBuilder(Text defaultInstance) {
        super(defaultInstance);
    }

    public TextBuilder setLabel(String label) {
        copyOnWrite();
        instance.setLabel(label);
        return this;
    }

    public TextBuilder setText(String text) {
        copyOnWrite();
        instance.setText(text);
        return this;
    }
}
