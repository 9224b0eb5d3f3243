/*
 * Stand-in for androidx.webkit's WebStorageCompat, which no registry here serves, in place of the
 * WebView provider's browsing data deletion: it deletes the given storage's data and all cookies,
 * then runs the callback on the main thread once the cookies are gone.
 */
package androidx.webkit;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

public final class WebStorageCompat {
    public static void deleteBrowsingData(WebStorage storage, Runnable done) {
        storage.deleteAllData();
        CookieManager.getInstance().removeAllCookies(
                removed -> new Handler(Looper.getMainLooper()).post(done));
    }

    private WebStorageCompat() {}
}
