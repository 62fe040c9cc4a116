/*
 * Robolectric tests of DeepLinkActivity, each run from a reset library state in which the host has
 * already created the manifest's init provider. AppLinkData's static setters decide what the
 * deferred-link fetch returns, or whether it answers at all. Each test then drives the activity
 * and checks three things: the referrer that FbDeepLink saved, the launcher intent the activity
 * started, and whether it is finishing. The main looper clock is advanced to reach the ten-second
 * fallback. A last test checks that TrackerService is declared and stops itself after handling one
 * started intent.
 */
package com.facebook.libfbref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.facebook.applinks.AppLinkData;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    private Application app;
    private ComponentName launcher;

    @Before
    public void setUp() {
        // newProcess has to come first, because startHost's provider creation can only set the
        // library up again once its static context is cleared.
        FbDeepLinkTest.newProcess();
        FbDeepLinkTest.startHost();
        app = RuntimeEnvironment.getApplication();
        // No activity exists for this name until registerLauncher runs, so tests that skip that
        // call see an app with no launcher.
        launcher = new ComponentName(app, "com.example.app.MainActivity");
    }

    /** The launcher activity belongs to the app that links the library. */
    private void registerLauncher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and its MAIN/LAUNCHER filter are added, so a launcher query in this
        // package resolves to this component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void savesReferrerLaunchesAppAndFinishes() {
        registerLauncher();
        AppLinkData.setDeferredAppLink(
                Uri.parse("https://example.test/app?utm_source=fb&utm_campaign=c1"), "SAVE10");
        DeepLinkActivity activity = Robolectric.setupActivity(DeepLinkActivity.class);
        // The target's query "utm_source=fb&utm_campaign=c1" is followed by "&promoCode=" and the
        // promotion code "SAVE10".
        assertEquals("utm_source=fb&utm_campaign=c1&promoCode=SAVE10", FbDeepLink.getFbReferrer());
        // getNextStartedActivity removes the intent it returns, so each started intent can be read
        // only once.
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutLinkOrLauncherStillFinishes() {
        // With no launcher and no deferred link, nothing is started, yet the activity still
        // finishes.
        DeepLinkActivity activity = Robolectric.setupActivity(DeepLinkActivity.class);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        registerLauncher();
        activity = Robolectric.setupActivity(DeepLinkActivity.class);
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        // An answered fetch with no link saves the empty string, not null.
        assertEquals("", FbDeepLink.getFbReferrer());
    }

    @Test
    public void unansweredFetchLaunchesAfterTenSeconds() {
        registerLauncher();
        // The fetch handler is then never called, so only the timeout can start the launcher.
        AppLinkData.setAnswering(false);
        DeepLinkActivity activity = Robolectric.setupActivity(DeepLinkActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // At nine seconds nothing has started and the activity is not finishing; one more second
        // reaches the ten-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(launcher, shadow.getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopWhileFinishingDropsFallback() {
        registerLauncher();
        ActivityController<DeepLinkActivity> controller =
                Robolectric.buildActivity(DeepLinkActivity.class).setup();
        // The answered fetch has already launched the app, so stopping now leaves only the pending
        // ten-second fallback to check.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowActivity shadow = shadowOf(controller.get());
        assertNotNull(shadow.getNextStartedActivity());
        // The first read takes the launch from the fetch; this null shows the fallback started
        // nothing more after stop.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void trackerServiceHandlesStartedIntent() {
        Intent intent = new Intent(app, TrackerService.class);
        // A non-null result shows the service is declared in the manifest for this intent.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        ServiceController<TrackerService> controller =
                Robolectric.buildService(TrackerService.class, intent).create().startCommand(0, 1);
        // The started intent is handled on the service's own looper, read from mServiceLooper, so
        // that looper must be idled rather than the main one.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
