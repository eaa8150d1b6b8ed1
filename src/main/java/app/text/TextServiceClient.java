/*
 * Blocking gRPC stub for two unary calls, getTexts and getVersion, on one remote text service.
 * Each call builds its MethodDescriptor once, with protobuf-lite marshallers made from the request
 * and response default instances. The descriptor is stored in a volatile static on AppUtils and
 * reused. Each call blocks the calling thread until the response arrives, or throws the gRPC
 * status exception.
 */
package app.text;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.AbstractBlockingStub;
import io.grpc.stub.ClientCalls;

public final class TextServiceClient extends AbstractBlockingStub<TextServiceClient> {
    /**
     * gRPC calls build when withDeadline or another with-method creates a copy with new call
     * options over the same channel.
     */
    @Override
    protected final TextServiceClient build(Channel channel, CallOptions callOptions) {
        return new TextServiceClient(channel, callOptions);
    }

    public final TextsResponse getTexts(TextsRequest request) {
        Channel channel = getChannel();
        MethodDescriptor method = AppUtils.getTextsMethod;
        // Double-checked locking on AppUtils.class: reading again inside the lock stops two
        // threads from each building and publishing a descriptor.
        if (method == null) {
            synchronized (AppUtils.class) {
                method = AppUtils.getTextsMethod;
                if (method == null) {
                    MethodDescriptor.Builder builder = MethodDescriptor.newBuilder();
                    builder.setType(MethodDescriptor.MethodType.UNARY);
                    builder.setFullMethodName(MethodDescriptor.generateFullMethodName("com.app.appText.TextService", "getTexts"));
                    builder.setSampledToLocalTracing(true);
                    builder.setRequestMarshaller(ProtoLiteUtils.marshaller(TextsRequest.getDefaultInstance()));
                    builder.setResponseMarshaller(ProtoLiteUtils.marshaller(TextsResponse.getDefaultInstance()));
                    method = builder.build();
                    AppUtils.getTextsMethod = method;
                }
            }
        }
        // Blocks until the single response arrives; a failed call surfaces as a
        // StatusRuntimeException instead of a null result.
        return (TextsResponse) ClientCalls.blockingUnaryCall(channel, method, getCallOptions(), request);
    }

    public final VersionResponse getVersion(VersionRequest request) {
        Channel channel = getChannel();
        MethodDescriptor method = AppUtils.getVersionMethod;
        if (method == null) {
            // Shares the lock with getTexts, so building either descriptor briefly holds up the
            // other.
            synchronized (AppUtils.class) {
                method = AppUtils.getVersionMethod;
                if (method == null) {
                    MethodDescriptor.Builder builder = MethodDescriptor.newBuilder();
                    builder.setType(MethodDescriptor.MethodType.UNARY);
                    builder.setFullMethodName(MethodDescriptor.generateFullMethodName("com.app.appText.TextService", "getVersion"));
                    builder.setSampledToLocalTracing(true);
                    builder.setRequestMarshaller(ProtoLiteUtils.marshaller(VersionRequest.getDefaultInstance()));
                    builder.setResponseMarshaller(ProtoLiteUtils.marshaller(VersionResponse.getDefaultInstance()));
                    method = builder.build();
                    AppUtils.getVersionMethod = method;
                }
            }
        }
        return (VersionResponse) ClientCalls.blockingUnaryCall(channel, method, getCallOptions(), request);
    }

    /**
     * The call options given here apply to every call made through this stub and its copies.
     */
    public TextServiceClient(Channel channel, CallOptions callOptions) {
        super(channel, callOptions);
    }
}
