/*
 * Robolectric tests of FbDeepLink's static API: reading and writing the referrer, and
 * fetchDeepLink, both before and after the host creates the init provider. newProcess and
 * startHost are shared with DeepLinkActivityTest and reset or start the library the same way
 * there. The tests show the values before init: a null referrer and false from the setter and the
 * fetch. After init the referrer is the empty string. A fetched link's query, or its whole URI if
 * it has no query, is saved with "&promoCode=" and the code appended, and a callback is posted
 * once to the main looper.
 */
package com.facebook.libfbref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.facebook.applinks.AppLinkData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FbDeepLinkTest {

    /** A fresh process: FbDeepLink not set up until the host creates the manifest's provider. */
    static void newProcess() {
        // With sContext null the library acts uninitialised: getFbReferrer returns null and
        // setFbReferrer and fetchDeepLink return false.
        ReflectionHelpers.setStaticField(FbDeepLink.class, "sContext", null);
        // By default there is no deferred link and fetches are answered at once; each test opts
        // into a link or into no answer.
        AppLinkData.setDeferredAppLink(null, null);
        AppLinkData.setAnswering(true);
    }

    /** What the host does at process start: creates the provider that the manifest declares. */
    static void startHost() {
        Application app = RuntimeEnvironment.getApplication();
        // The authority is the package name plus ".libfbrefinitprovider"; acquiring a client makes
        // the provider get created, and close releases the client again.
        app.getContentResolver()
                .acquireContentProviderClient(app.getPackageName() + ".libfbrefinitprovider")
                .close();
    }

    @Before
    public void setUp() {
        newProcess();
    }

    @Test
    public void hostCreatesInitProviderFromManifest() {
        startHost();
        assertEquals("", FbDeepLink.getFbReferrer());
    }

    @Test
    public void referrerIsNullBeforeInitAndReadsBackAfter() {
        assertNull(FbDeepLink.getFbReferrer());
        assertFalse(FbDeepLink.setFbReferrer("utm_source=x"));
        assertFalse(FbDeepLink.fetchDeepLink());
        startHost();
        assertTrue(FbDeepLink.setFbReferrer("utm_source=x"));
        assertEquals("utm_source=x", FbDeepLink.getFbReferrer());
    }

    @Test
    public void fetchSavesReferrerAndCallsBackOnMainLooper() {
        startHost();
        AppLinkData.setDeferredAppLink(
                Uri.parse("https://example.test/app?utm_source=fb&utm_campaign=c1"), "SAVE10");
        final List<Looper> calls = new ArrayList<>();
        // The referrer is saved before the looper is idled, because the handler runs on the
        // calling thread, while the callback is only posted.
        assertTrue(FbDeepLink.fetchDeepLink(() -> calls.add(Looper.myLooper())));
        assertEquals("utm_source=fb&utm_campaign=c1&promoCode=SAVE10", FbDeepLink.getFbReferrer());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        // The callback ran on the main looper, not on the thread that started the fetch.
        assertSame(Looper.getMainLooper(), calls.get(0));
    }

    @Test
    public void fetchWithoutLinkCallsBackAndSavesNothing() {
        startHost();
        final List<Looper> calls = new ArrayList<>();
        assertTrue(FbDeepLink.fetchDeepLink(() -> calls.add(Looper.myLooper())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertEquals("", FbDeepLink.getFbReferrer());
    }

    @Test
    public void targetWithoutQuerySavesWholeString() {
        startHost();
        AppLinkData.setDeferredAppLink(Uri.parse("myapp://open"), "SAVE10");
        assertTrue(FbDeepLink.fetchDeepLink());
        assertEquals("myapp://open&promoCode=SAVE10", FbDeepLink.getFbReferrer());
    }
}
