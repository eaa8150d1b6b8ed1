package app.text;

import E2.q_2;

import Q4.Y_2;
import Q4.a0_2;

import com.google.protobuf.ExtensionRegistryLite;

/**
 * Each call blocks until the response is returned, reusing the channel and call options given at
 * construction.
 */
public final class TextServiceClient extends Y4.a_2 {
    @Override
    public final Y4.a_2 c(Q4.d_2 channel, Q4.c_2 callOptions) {
        // Builds a new client for the given channel and options; this instance is left unchanged.
        return new TextServiceClient(channel, callOptions);
    }

    public final TextsResponse getTexts(TextsRequest request) {
        Q4.d_2 channel = (Q4.d_2) this.l;
        q_2 method = AppUtils.getTextsMethod;
        // Double-checked lazy setup: the field is volatile, and the second read inside the lock
        // keeps two racing threads from each building and publishing a descriptor.
        if (method == null) {
            synchronized (AppUtils.class) {
                method = AppUtils.getTextsMethod;
                if (method == null) {
                    Y_2 builder = q_2.f();
                    builder.d = a0_2.UNARY;
                    builder.e = q_2.c("com.app.appText.TextService", "getTexts");
                    builder.a = true;
                    TextsRequest defaultInstance = TextsRequest.getDefaultInstance();
                    ExtensionRegistryLite registry = X4.c_2.a;
                    builder.b = new X4.b_2(defaultInstance);
                    builder.c = new X4.b_2(TextsResponse.getDefaultInstance());
                    method = builder.a();
                    AppUtils.getTextsMethod = method;
                }
            }
        }
        return (TextsResponse) Y4.f_2.a(channel, method, (Q4.c_2) this.m, request);
    }

    public final VersionResponse getVersion(VersionRequest request) {
        Q4.d_2 channel = (Q4.d_2) this.l;
        q_2 method = AppUtils.getVersionMethod;
        // Same lock-guarded lazy setup as getTexts, cached in its own field.
        if (method == null) {
            synchronized (AppUtils.class) {
                method = AppUtils.getVersionMethod;
                if (method == null) {
                    Y_2 builder = q_2.f();
                    builder.d = a0_2.UNARY;
                    builder.e = q_2.c("com.app.appText.TextService", "getVersion");
                    builder.a = true;
                    VersionRequest defaultInstance = VersionRequest.getDefaultInstance();
                    ExtensionRegistryLite registry = X4.c_2.a;
                    builder.b = new X4.b_2(defaultInstance);
                    builder.c = new X4.b_2(VersionResponse.getDefaultInstance());
                    method = builder.a();
                    AppUtils.getVersionMethod = method;
                }
            }
        }
        return (VersionResponse) Y4.f_2.a(channel, method, (Q4.c_2) this.m, request);
    }

    public TextServiceClient(Q4.d_2 channel, Q4.c_2 callOptions) {
        super(channel, callOptions);
    }
}
