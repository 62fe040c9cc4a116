/*
 * Keeps a referrer string from Facebook deferred app links in the app's default shared preferences
 * under one key. init must run first to store the application context. Until then setFbReferrer,
 * getFbReferrer and fetchDeepLink return false or null and do nothing. fetchDeepLink starts the
 * asynchronous fetch, and its completion handler derives the referrer, saves it and, if a callback
 * was given, posts it to the main thread.
 */
package com.facebook.libfbref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.applinks.AppLinkData;

/**
 * UTM tracker for facebook deferred deep links.
 */
public class FbDeepLink
{
  private static final String REFERRER_KEY = "facebook_deep_link_referrer";
  private static final Object sObject = new Object();
  /**
   * Holds the application context, so keeping it statically does not keep an activity alive; null
   * means not initialized.
   */
  private static Context sContext;
  /**
   * Inits UTM tracker.
   *
   * @param context a context; its application context is kept.
   */
  static void init(final Context context)
  {
      sContext = context.getApplicationContext();
  }
  /**
   * Sets referrer manually.
   *
   * @param referrer Referrer string (utm_parameters).
   *
   * @return false if tracker is not initialized.
   */
  static boolean setFbReferrer(String referrer)
  {
      if (sContext == null)
          return false;
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sContext);
      Editor editor = preferences.edit();
      editor.putString(REFERRER_KEY, referrer);
      // apply writes to disk asynchronously, so getFbReferrer sees the new value at once but the
      // write to storage is not awaited.
      editor.apply();
      return true;
  }
  /**
   * Gets referrer.
   *
   * @return referrer or null if not initialized.
   */
  public static String getFbReferrer()
  {
      if (sContext == null)
          return null;
      // Returns an empty string when no referrer has been saved yet, which is distinct from null
      // for an uninitialized tracker.
      return PreferenceManager.getDefaultSharedPreferences(sContext).getString(REFERRER_KEY, "");
  }
  /**
   * Fetches deferred deep link.
   *
   * @return false if tracker is not initialized.
   */
  public static boolean fetchDeepLink()
  {
    return fetchDeepLink(null);
  }
  /**
   * Fetches deferred deep link.
   *
   * @param fetchCallback Callback run on the main thread when the fetch completes.
   *
   * @return false if tracker is not initialized.
   */
  public static boolean fetchDeepLink(final FetchCallback fetchCallback)
  {
      if (sContext == null)
          return false;
      Log.i("FacebookDeepLink", "begin");

      AppLinkData.fetchDeferredAppLinkData(sContext, new AppLinkData.CompletionHandler() {
          @Override
          public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
          {
              Log.i("FacebookDeepLink", "fetchDeepLink");
              if (appLinkData != null && appLinkData.getTargetUri() != null)
              {
                  String referrer = appLinkData.getTargetUri().toString();
                  String promocode = appLinkData.getPromotionCode();

                  String referrerWithCode = referrer + "&promoCode=" + appLinkData.getPromotionCode();
                  String tempReferrer;
                  try
                  {
                      // Same extraction as in DeepLinkActivity: the text after the first '?' of
                      // the target URI, or the whole string if there is none, followed by
                      // &promoCode= and the code.
                      tempReferrer = referrerWithCode.substring(referrerWithCode.indexOf("?") + 1, referrerWithCode.length());
                  } catch (Exception e)
                  {
                      e.printStackTrace();
                      tempReferrer = "utm_source=facebook&promoCode=" + promocode;
                  }
                  Log.i("FacebookDeepLink", referrer+ "&promoCode=" + promocode);
                  FbDeepLink.setFbReferrer(tempReferrer);
              }
              if (fetchCallback != null)
              {
                  // The completion handler is not assumed to run on the main thread, so the
                  // callback is reposted there. It is called whether or not link data arrived.
                  new Handler(Looper.getMainLooper()).post(new Runnable()
                  {
                      @Override
                      public void run()
                      {
                          fetchCallback.onFetched();
                      }
                  });
              }
          }
      });
      // True means the fetch was started, not that a link was found; the result arrives later
      // through the callback.
      return true;
  }
  /**
   * Callback for fetchDeepLink.
   */
  public interface FetchCallback
  {
    /**
     * Called on complete.
     */
    void onFetched();
  }
}
