/*
 * Read-side interface that Text implements, adding no members to MessageLiteOrBuilder.
 */
package app.text;

import com.google.protobuf.MessageLiteOrBuilder;

public interface TextOrBuilder extends MessageLiteOrBuilder {
}
