/*
 * Stand-in for androidx.webkit's WebViewFeature, which no registry here serves. Only the browsing
 * data deletion that WebStorageCompat below stands in for is reported as supported.
 */
package androidx.webkit;

public final class WebViewFeature {
    public static final String DELETE_BROWSING_DATA = "DELETE_BROWSING_DATA";

    public static boolean isFeatureSupported(String feature) {
        return DELETE_BROWSING_DATA.equals(feature);
    }

    private WebViewFeature() {}
}
