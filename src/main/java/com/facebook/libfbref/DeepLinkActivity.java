/*
 * Shows a transparent, full-bleed window while the Facebook deferred app link is fetched. It saves
 * the link's query string plus promotion code as the referrer through FbDeepLink, then starts the
 * app's own launcher activity and finishes. Two paths can do that launch: the fetch callback and a
 * runnable posted for 10 seconds later. onStop drops the pending runnable once the activity is
 * finishing, so when the callback finishes first the delayed launch is cancelled; a callback that
 * comes after the fallback has finished the activity still saves the referrer but launches nothing.
 */
package com.facebook.libfbref;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.applinks.AppLinkData;

import java.lang.reflect.Field;

public class DeepLinkActivity extends Activity {

    /**
     * Created in the instance initializer, so it binds to the looper of the thread that constructs
     * the activity (the main thread), and the fallback runnable runs there.
     */
    private Handler handler;

    {
        handler = new Handler();
    }

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupWindow(this);
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
            {
                Log.i("FacebookDeepLink", "fetchDeepLink");
                if (appLinkData != null && appLinkData.getTargetUri() != null)
                {
                    String referrer = appLinkData.getTargetUri().toString();
                    String promocode = appLinkData.getPromotionCode();

                    // A null promotion code is appended as the text null, since string
                    // concatenation converts null that way.
                    String referrerWithCode = referrer + "&promoCode=" + appLinkData.getPromotionCode();
                    String tempReferrer;
                    try
                    {
                        tempReferrer = referrerWithCode.substring(referrerWithCode.indexOf("?") + 1, referrerWithCode.length());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        tempReferrer = "utm_source=facebook&promoCode=" + promocode;
                    }
                    Log.i("FacebookDeepLink", referrer+ "&promoCode=" + promocode);
                    // Stored only if FbDeepLink.init has already set a context; otherwise the
                    // value is dropped and false is returned.
                    FbDeepLink.setFbReferrer(tempReferrer);
                }
                // The 10-second fallback has already launched the app and finished this screen.
                if (isFinishing())
                    return;
                try
                {
                    // The launch runs even when no link data arrived, and the finally block closes
                    // this screen whatever the outcome.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(intent);
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    finish();
                }
            }
        });

        // Fallback: launch the app anyway if the deep link fetch takes too long.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                try
                {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(intent);
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    finish();
                }
            }
        }, 10000);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cleared only when the activity is really going away, so a stop caused by moving to the
        // background keeps the 10-second fallback pending.
        if (isFinishing()) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @SuppressLint("PrivateApi")
    private void setupWindow(Activity activity) {
        // Removes the translucent status bar and lets content lay out under it; on Lollipop and
        // later it also paints the status bar transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On Nougat and later, the decor view's hidden semi-transparent status bar color
                // is also set by reflection; any failure is ignored and leaves the default.
                try {
                    Field field = Class
                            .forName("com.android.internal.policy.DecorView")
                            .getDeclaredField(
                                    "mSemiTransparentStatusBarColor");
                    field.setAccessible(true);
                    field.setInt(activity.getWindow().getDecorView(), Color.TRANSPARENT);
                } catch (Exception ignore) {
                }
            }
        }
    }
}
