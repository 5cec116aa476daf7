/*
 * Tests the two web screens named in SCREENS through their shared MivorioActivity type. Each test
 * starts a screen from an intent that names its class, then calls the screen's WebView client,
 * download listener, menu items and key handlers directly and checks the intents, toasts, dialogs
 * and loaded URLs that result. Most tests loop over both screens, so both must behave alike.
 * Turning Robolectric's activity checks on makes a start with no matching activity fail, which is
 * how the tests reach the branches that toast or fall back.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static final String PKG = "com.mivorio.dev842139.app994730";
    private static final String[] SCREENS = {"Facebook68932", "Website751980"};

    /** Starts a page with the intent the page list sends for it. */
    private static MivorioActivity start(String page) {
        return start(new Intent().setClassName(RuntimeEnvironment.getApplication(), PKG + "." + page));
    }

    private static MivorioActivity start(Intent intent) {
        // The class comes from the intent, so this helper can also start an intent the app itself
        // sent; a missing class fails the test, and a class that is not a MivorioActivity fails on
        // asSubclass.
        try {
            Class<? extends MivorioActivity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(MivorioActivity.class);
            MivorioActivity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            // Idling runs anything the screen posted while starting before the test looks at it.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static WebView webView(MivorioActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(MivorioActivity activity) {
        // The client the screen set on its WebView; calling it directly takes the place of the
        // WebView's own callbacks.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** Installs a browser that views https links but no file type. */
    private static void installBrowser() throws Exception {
        // The package and class are made up; only the intent filter below matters.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the https scheme is declared, with no MIME type, so a typed view intent for a PDF
        // finds nothing while a bare https URL resolves here.
        filter.addDataScheme("https");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void homeButtonListsEveryPageAndStartsTheChosenOneAtItsAddress() {
        MivorioActivity facebook = start("Facebook68932");
        assertEquals("Facebook", facebook.getSupportActionBar().getTitle());
        assertEquals("https://www.facebook.com/", shadowOf(webView(facebook)).getLastLoadedUrl());
        // The Up arrow must be on, since tapping home is what opens the page list.
        assertTrue((facebook.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(facebook).clickMenuItem(android.R.id.home));
        // Tapping home opened a list dialog of the pages.
        ListView pages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // all ten pages of the manifest, under their labels, whether or not they are built yet
        assertEquals(10, pages.getAdapter().getCount());
        assertEquals("Audio 1", pages.getAdapter().getItem(0).toString());
        assertEquals("Audio 8", pages.getAdapter().getItem(7).toString());
        assertEquals("Website", pages.getAdapter().getItem(9).toString());
        // Position 9 is the last entry, "Website".
        pages.performItemClick(null, 9, 9);
        Intent next = shadowOf(facebook).getNextStartedActivity();
        assertEquals(PKG + ".Website751980", next.getComponent().getClassName());

        // Starting from the very intent the list sent proves it names a screen that can be
        // started.
        MivorioActivity website = start(next);
        assertEquals("Website", website.getSupportActionBar().getTitle());
        assertEquals("https://www.example.com/", shadowOf(webView(website)).getLastLoadedUrl());
    }

    @Test
    public void appLinkOpensTheNamedPageAtItsAssetPage() {
        MivorioActivity facebook = start("Facebook68932");
        // A mivorio link names a page class as its host and an asset file as its path; returning
        // true keeps the WebView from loading it.
        assertTrue(client(facebook).shouldOverrideUrlLoading(webView(facebook), "mivorio://Website751980/help.html"));
        Intent next = shadowOf(facebook).getNextStartedActivity();
        MivorioActivity website = start(next);
        // The path is looked up under the named page's own asset folder.
        assertEquals("file:///android_asset/Website751980/help.html", shadowOf(webView(website)).getLastLoadedUrl());

        // a page the app does not have: the link is consumed and a toast names it
        assertTrue(client(website).shouldOverrideUrlLoading(webView(website), "mivorio://Nowhere"));
        assertNull(shadowOf(website).getNextStartedActivity());
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTheMatchingAppOrToastWhenNoneExists() {
        String[][] links = {
                {"tel://555-0100", Intent.ACTION_DIAL, "tel:555-0100", "No dialer is available"},
                {"sms:555-0100", Intent.ACTION_VIEW, "sms:555-0100", "No app found to open the link"},
                {"smsto:555-0100", Intent.ACTION_SENDTO, "smsto:555-0100", "No app found to open the link"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "No email app is set up"},
                {"geo:0,0?q=park", Intent.ACTION_VIEW, "geo:0,0?q=park", "No app found to open the map location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open the store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open the link"},
        };
        Application app = RuntimeEnvironment.getApplication();
        for (String screen : SCREENS) {
            MivorioActivity activity = start(screen);
            // Ordinary https links return false so the WebView loads them itself.
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://www.example.com/a"));
            for (String[] link : links) {
                // With checks off any start succeeds, so the intent the screen builds can be
                // inspected.
                shadowOf(app).checkActivities(false);
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[0], link[1], started.getAction());
                assertEquals(link[0], link[2], started.getDataString());

                // With checks on, nothing handles these schemes, the start fails, and the screen
                // must show the row's toast instead.
                shadowOf(app).checkActivities(true);
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                assertEquals(screen + " " + link[0], link[3], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void downloadOpensAViewerElseTheLinkLauncher() throws Exception {
        String url = "https://www.example.com/file.pdf";
        for (String screen : SCREENS) {
            MivorioActivity activity = start(screen);
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            // The arguments are the URL, a user agent, an empty content disposition, the MIME type
            // and a 10-byte length.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("application/pdf", viewer.getType());

            // no viewer for the type: the URL itself is opened
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            installBrowser();
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, opened.getDataString());
            // A null type shows the fallback intent carries the URL alone.
            assertNull(screen, opened.getType());
        }
    }

    @Test
    public void refreshReloadsThePageAndItsIndicatorFollowsTheLoad() {
        for (String screen : SCREENS) {
            MivorioActivity activity = start(screen);
            WebView view = webView(activity);
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            // A started load swaps the refresh item's view for a progress bar, and a finished one
            // removes it.
            client(activity).onPageStarted(view, "https://www.example.com/b", null);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client(activity).onPageFinished(view, "https://www.example.com/b");
            assertNull(refresh.getActionView());

            // Loading straight into the WebView bypasses the client, so refresh must reload the
            // "b" page the client was last told about, not this one.
            view.loadUrl("https://www.example.com/other");
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertEquals(screen, "https://www.example.com/b", shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void backWalksTheWebHistoryFirstAndStillLeavesAfterARendererCrash() {
        for (String screen : SCREENS) {
            MivorioActivity activity = start(screen);
            WebView view = webView(activity);
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // FLAG_TRACKING is set because the framework's Activity.onKeyUp treats only a tracked,
            // uncancelled back release as a back press.
            KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0,
                    KeyEvent.FLAG_TRACKING);
            // With history to go back to, back must walk the WebView's history rather than leave.
            shadowOf(view).setCanGoBack(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, down));
            assertEquals(1, shadowOf(view).getGoBackInvocations());

            // Returning true claims the crash as handled, and the dead WebView is destroyed.
            assertTrue(client(activity).onRenderProcessGone(view, null));
            assertTrue(shadowOf(view).wasDestroyCalled());
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, down);
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, up);
            // After the crash back no longer touches the WebView, though it still reports history,
            // and the screen finishes instead.
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            assertTrue(screen, activity.isFinishing());
        }
    }

    @Test
    public void failedLoadShowsTheConnectionDialogWhoseRetryReloads() {
        for (String screen : SCREENS) {
            MivorioActivity activity = start(screen);
            WebView view = webView(activity);
            String page = "https://www.example.com/c";
            client(activity).onPageStarted(view, page, null);
            // A host-lookup failure on the page being loaded blanks the WebView and shows the
            // connection dialog.
            client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("No Internet connection",
                    ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            // Retry reloads the failed page once the looper has run what the click posted.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, page, shadowOf(view).getLastLoadedUrl());
        }
    }
}
