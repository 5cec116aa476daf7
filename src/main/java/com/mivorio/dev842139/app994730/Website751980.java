/*
 * Hosts one WebView that opens a bundled asset page, a state restored from a saved bundle, or a
 * URL from a string resource, and sets up its JavaScript, storage, zoom, cookie and download
 * behaviour in onCreate. AppWebViewClient sends each navigation through handleUrl, which gives
 * special schemes to other apps and lets ordinary pages load in place. It also tracks lastUrl and
 * currentUrl for refresh, retry and about:blank replay. AppChromeClient answers geolocation
 * prompts, sometimes through a runtime permission request whose answer arrives in
 * onRequestPermissionsResult by way of the shared geoCallback and geoOrigin fields. The lifecycle
 * methods pause and resume both the WebView and cookie syncing.
 */
package com.mivorio.dev842139.app994730;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The activity and its two inner clients share state through the fields below, so a callback in
 * one client can change what the activity's menu, key and lifecycle handlers do.
 */
public class Website751980 extends MivorioActivity {
    /**
     * Static, so one helper serves every instance of this activity; in this class only
     * isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Holds the last URL that began loading, other than about:blank; refresh, the error check and
     * the Retry button all read it.
     */
    private String currentUrl;
    WebView webView;
    /**
     * True between onResume and onPause; showConnectionError shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * -1 means no theme has been resolved yet, so onCreate looks it up once.
     */
    int themeId = -1;
    MenuItem refreshItem;
    private int pendingRequestCode = -1;
    /**
     * When false, handleUrl uses the per-scheme branches and the sms branch. When true, sms links
     * and any other non-web URL go through UriRewriter.toExternalUri to an external app.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can show the spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off and every geolocation prompt is answered with a
     * denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together with request code 1, which is the case that
     * onRequestPermissionsResult handles.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * geoCallback and geoOrigin keep a pending geolocation prompt while the system permission
     * dialog is open; they are cleared once the result comes back.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website751980_activity_title);
    }
    
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        // Hands the reachability check to the shared helper, passing this activity and the key
        // "material".
        return activityHelper.isReachable(this, "material");
    }
    
    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base call comes first because findViewById below needs the layout that
        // setContentView() puts in place.
        super.onCreate(savedInstanceState);
        if (themeId == -1)
        {
            themeId = ThemeResolver.getThemeId(this);
        }
        setToolbarTitle(R.string.Website751980_activity_title);
        // The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
        // call getInstance() on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppChromeClient());
        // With geolocationEnabled at its default of false this is skipped.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places web databases under this app's own data directory, worked out from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie APIs exist only from Lollipop, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when zoom is on, so pinch zoom works without the
        // controls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Each download goes to an external viewer as the URL plus its MIME type. If no activity
        // can take that intent, LinkLauncher.openUrl is used instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    LinkLauncher.openUrl(Website751980.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev842139.app994730.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Website751980" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website751980_webview_content));
        }

        // The same ad steps run again in onDelayedAdLoad.
        findViewById(R.id.contentAdLayout);
        int adState = AdConfig.ViewIds.adView;
        AdLoader.load();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adState = AdConfig.ViewIds.adView;
        AdLoader.load();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, the geolocation request, is handled here; every other code goes to
        // the base class.
        switch (requestCode) {
            case 1:
                // Code 1 with no pending geolocation prompt is also passed to the base class.
                if (geoCallback != null && geoOrigin != null)
                {
                    // If request is cancelled, the result arrays are empty.
                    boolean allGranted = grantResults.length > 0;
                    // A single non-granted entry clears the flag. {GRANTED, DENIED} gives false,
                    // and so does an empty array.
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }

                    if (allGranted) {
                        // The last argument, retain, is false, so the answer is not remembered and
                        // the next prompt asks again.
                        geoCallback.invoke(geoOrigin, true, false);
                    } else {
                        // Permission was denied or request was cancelled
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                    // Clearing both fields means a later code-1 result with nothing pending falls
                    // through to the base class.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // WebView.onResume is looked up by name, and any lookup or call failure is swallowed, so
        // resuming the activity goes on either way.
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is resumed; onPause stops it.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    private void invokeWebViewMethod(String methodName)
    {
        // webView becomes null after the render process is gone, and in that case nothing is
        // called.
        if (this.webView == null)
            return;
        try
        {
            // Only public methods with no parameters can be found this way, since getMethod is
            // given no argument types.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(this.webView);
        }
        catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors onResume: the WebView is paused first, then cookie syncing stops, then the
        // resumed flag is cleared.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so the web client's page callbacks can put the spinner in or
        // take it out.
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has already started, so the spinner is shown at once
        // in that case.
        if (pageLoading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    protected final void startRefreshAnimation()
    {
        // Puts an indeterminate ProgressBar in place of the item's action view; onPageFinished
        // sets the action view back to null. Before the menu exists this does nothing.
        if (this.refreshItem != null)
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history; the activity gets it only when there is no
        // history or the view has been destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes WebView state into the same bundle that onCreate later restores from, when no
            // navigation extra is given.
            webView.saveState(outState);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null)
            {
                // currentUrl is reloaded rather than calling reload() because after an error the
                // view shows about:blank, and currentUrl still holds the real page.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            // The item counts as handled even when the WebView has been destroyed.
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Answers the WebView's web database quota requests and geolocation prompts.
     */
    final class AppChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
        {
            // The quota is set to twice the estimated size; an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback)
        {
            // Both location permissions must already be granted for the prompt to be allowed at
            // once; otherwise the callback is stored and the permission flow starts.
            if (geolocationEnabled) {
                // get the system to ask for permissions if they haven't already been requested
                if (ContextCompat.checkSelfPermission(Website751980.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website751980.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    // Geolocation permissions are already granted
                    callback.invoke(origin, true, false);
                } else {
                    // Geolocation permissions are not yet granted, so display an explanation if appropriate
                    Website751980.this.geoCallback = callback;
                    Website751980.this.geoOrigin = origin;
                    // When the system asks for a rationale, a dialog appears first. OK requests
                    // the permissions, while Cancel or dismissing the dialog denies the prompt
                    // through the stored callback.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website751980.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website751980.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String explanation = Website751980.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Request code 1 sends the result to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website751980.this, locationPermissions, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Notify the client that operation failed
                                        Website751980.this.geoCallback.invoke(Website751980.this.geoOrigin, false, false);
                                        break;
                                    case Dialog.BUTTON_NEUTRAL:
                                    default:
                                        // Do nothing
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Notify client that operation failed
                                Website751980.this.geoCallback.invoke(Website751980.this.geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website751980.this)
                                .setMessage(explanation)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permissions
                        ActivityCompat.requestPermissions(Website751980.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is not enabled
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it, and also drives the refresh
     * spinner, cookie syncing and the connection-error handling.
     */
    final class AppWebViewClient extends WebViewClient {
        /**
         * The last URL that was handled or let through. It starts empty, and the about:blank
         * branch of handleUrl replays it.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. App
         * links are checked first, then tel, sms/smsto, mailto, geo, market and vnd.youtube, and
         * each of those is rewritten and sent to an external intent.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed; if opening fails, a toast shows the display form of
            // the URI.
            if (UrlUtils.isAppLink(uri)) {
                if (!LinkLauncher.openAppLink(Website751980.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is normalised by getTelUri before it is rewritten, and ACTION_DIAL
                // only opens the dialer with the number filled in.
                Uri telUri = UriRewriter.rewrite(UrlUtils.getTelUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriRewriter.rewrite(uri, 5432);
                launchExternalIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = UriRewriter.rewrite(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri mapUri = UriRewriter.rewrite(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = UriRewriter.rewrite(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriRewriter.rewrite(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            if (!customSchemeHandling) {
                // This exact asset URL loads in place and does not touch lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean lastUrlHandled = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                            lastUrlHandled = true;
                    }
                    if (lastUrlHandled)
                        handleUrl(view, lastUri);
                    else
                        view.loadUrl(this.lastUrl);
                    return true;
                }
                // Every other URL is recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            } else {
                // Custom scheme handling
                Uri customUri = null;
                String customUrl = null;
                try
                {
                    // In custom mode web URLs still load in place; every other URI is converted
                    // and opened outside the app, and a missing handler only shows a toast.
                    if (UrlUtils.isWebUrl(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    customUri = UriRewriter.toExternalUri(uri);
                    customUrl = customUri.toString();
                    try {
                        LinkLauncher.openUrl(view.getContext(), customUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = customUrl;
                    return true;
                }
                catch (Exception e)
                {
                    if (UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (customUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(customUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = customUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                this.lastUrl = url;
                return true;
            }
        }

        /**
         * lastUrl is set before the launch so an about:blank replay can send the URI again. Any
         * exception shows the fallback toast unless the id is 0, and the boolean result says
         * whether the activity started.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                Website751980.this.startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (fallbackMessageId != 0)
                    Toast.makeText(Website751980.this.getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Works like launchIntentWithFallback, except that LinkLauncher builds the intent from the
         * URI and scheme and the failure toast is always the same.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try
            {
                Intent externalIntent = LinkLauncher.createIntent(uri, scheme);
                Website751980.this.startActivity(externalIntent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that, after the error page has replaced the content,
            // currentUrl still names the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // pageLoading is set before the spinner starts so that a menu built later also picks
            // up the loading state.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, null);
            // Pushes cookies to persistent storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page means the back key then leaves the activity
            // instead of walking back through it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback and the newer one both pass the failing URL to
            // showConnectionError.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This callback also fires for subresources; showConnectionError ignores any URL that
            // is not currentUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Free up all memory associated with the view
            if (webView != null)
            {
                // The view is destroyed and the field set to null; the null checks in
                // invokeWebViewMethod, onKeyDown, onSaveInstanceState and refresh depend on this.
                // Returning true reports that the app has dealt with the render process being
                // gone.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionError(final WebView view, final String failingUrl) {
            // Only a failure of the main page counts. Its content is replaced with about:blank,
            // which onPageStarted keeps out of currentUrl.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog appears only while the activity is in the foreground and not
                // finishing. Retry reloads currentUrl as it stands when the button is pressed.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website751980.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through with no interception.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload sends the request's URI straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl is set to that
            // same value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            // Any other URL is parsed and handled in the same way as the newer overload.
            return handleUrl(view, Uri.parse(url));
        }
    }
}
