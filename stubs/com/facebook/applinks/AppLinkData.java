/*
 * Plain stand-in for the ad-attribution service's client, which is not rebuilt here. It holds the
 * deferred link that this install came with, as set by setDeferredAppLink (the service's part,
 * done by a test or the host), and hands it to the handler at once on the calling thread; with
 * none set the handler gets null. setAnswering(false) stands for a service that has not answered
 * yet: handlers are then never called. The library's jar leaves this package out: an app that links
 * the library brings the real client.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {

    private static AppLinkData deferred;
    private static boolean answering = true;

    private final Uri targetUri;
    private final String promotionCode;

    private AppLinkData(Uri targetUri, String promotionCode) {
        this.targetUri = targetUri;
        this.promotionCode = promotionCode;
    }

    /** Sets the deferred link of this install; a null target clears it. */
    public static void setDeferredAppLink(Uri targetUri, String promotionCode) {
        deferred = targetUri == null ? null : new AppLinkData(targetUri, promotionCode);
    }

    /** Whether the service answers fetches; false leaves them unanswered. */
    public static void setAnswering(boolean answers) {
        answering = answers;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        if (answering)
            completionHandler.onDeferredAppLinkDataFetched(deferred);
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
