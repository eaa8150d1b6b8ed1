/*
 * Stand-in for the support-library glue that ships inside the system WebView (not to be had here):
 * its factory entry point only. The handler it makes answers getSupportedFeatures with the features
 * this stand-in has, none; any other call is refused by name.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            if (method.getName().equals("getSupportedFeatures")) {
                return new String[0];
            }
            throw new UnsupportedOperationException(method.getName());
        };
    }
}
