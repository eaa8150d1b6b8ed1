/*
 * Stand-in for the backend's gRPC text service, com.app.appText.TextService: getVersion answers the
 * version of the app's texts and getTexts the texts themselves (label → text), both from
 * data/texts.json by app name (an app it does not know gets NOT_FOUND); served by grpc-okhttp on
 * this machine's loopback, any free port.
 */
package backend;

import app.text.Text;
import app.text.TextsRequest;
import app.text.TextsResponse;
import app.text.VersionRequest;
import app.text.VersionResponse;
import com.google.protobuf.MessageLite;
import io.grpc.InsecureServerCredentials;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * Registers getVersion and getTexts as unary calls under SERVICE, with descriptors built by hand
 * whose protobuf-lite marshallers come from each message's default instance. Each call rereads
 * texts.json through entry, which closes the call with an error when it returns null; otherwise
 * answer sends one message and completes. A missing version gives 0, and a missing texts object
 * gives an empty list.
 */
final class TextService {
  private static final String SERVICE = "com.app.appText.TextService";

  static Server start(BackendServer server) throws IOException {
    ServerServiceDefinition service = ServerServiceDefinition.builder(SERVICE)
        .addMethod(method("getVersion", VersionRequest.getDefaultInstance(), VersionResponse.getDefaultInstance()),
            ServerCalls.asyncUnaryCall((VersionRequest request, StreamObserver<VersionResponse> reply) -> {
              JSONObject entry = entry(server, request.getApp(), reply);
              if (entry != null) answer(reply, VersionResponse.newBuilder().setVersion(entry.optLong("version")).build());
            }))
        .addMethod(method("getTexts", TextsRequest.getDefaultInstance(), TextsResponse.getDefaultInstance()),
            ServerCalls.asyncUnaryCall((TextsRequest request, StreamObserver<TextsResponse> reply) -> {
              JSONObject entry = entry(server, request.getApp(), reply);
              if (entry == null) return;
              TextsResponse.Builder texts = TextsResponse.newBuilder();
              JSONObject labels = entry.optJSONObject("texts");
              for (Iterator<String> it = labels == null ? null : labels.keys(); it != null && it.hasNext(); ) {
                String label = it.next();
                texts.addTexts(Text.newBuilder().setLabel(label).setText(labels.optString(label)).build());
              }
              answer(reply, texts.build());
            }))
        .build();
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    return OkHttpServerBuilder.forPort(address, InsecureServerCredentials.create()).addService(service).build().start();
  }

  private static <Q extends MessageLite, R extends MessageLite> MethodDescriptor<Q, R> method(String name, Q request, R response) {
    return MethodDescriptor.<Q, R>newBuilder()
        .setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
        .setRequestMarshaller(ProtoLiteUtils.marshaller(request))
        .setResponseMarshaller(ProtoLiteUtils.marshaller(response))
        .build();
  }

  /** The app's entry of texts.json, or null after answering NOT_FOUND (or INTERNAL if unreadable). */
  private static JSONObject entry(BackendServer server, String app, StreamObserver<?> reply) {
    try {
      JSONObject entry = new JSONObject(server.read("texts.json")).optJSONObject(app);
      if (entry == null) reply.onError(Status.NOT_FOUND.withDescription("unknown app " + app).asRuntimeException());
      return entry;
    } catch (Exception e) {
      reply.onError(Status.INTERNAL.withDescription(e.getMessage()).asRuntimeException());
      return null;
    }
  }

  private static <R> void answer(StreamObserver<R> reply, R message) {
    reply.onNext(message);
    reply.onCompleted();
  }
}
