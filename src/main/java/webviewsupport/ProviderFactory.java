/*
 * Gives the support library the WebView provider's supported feature names and its statics and
 * converter boundary objects.
 */
package webviewsupport;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/** The WebView provider's support-library factory. */
public interface ProviderFactory {
    String[] getSupportedFeatures();

    StaticsBoundaryInterface getStatics();

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
}
