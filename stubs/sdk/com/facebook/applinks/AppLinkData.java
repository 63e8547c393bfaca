// Stand-in for Facebook deferred app links (com.facebook.applinks.AppLinkData). With no Facebook
// service there is never a deferred link: the handler is told so with null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {

    private Uri targetUri;

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        // Answered at once here, while the real SDK calls back later from a background thread.
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
