/*
 * Shows one web page inside a WebView, with a toolbar refresh action and an error dialog for
 * failed loads. onCreate configures the WebView and picks the start page from an intent extra,
 * from saved instance state, or from a string resource. NavigationClient decides for each
 * navigation whether to load it in place or hand it to another app. It tracks lastUrl and the
 * pageUrl field, which refresh and Retry reload. ChromeClient answers page geolocation prompts,
 * parking the callback in geoCallback/geoOrigin while runtime permissions are requested;
 * onRequestPermissionsResult then answers and clears it. Lifecycle callbacks pause and resume the
 * WebView and cookie syncing, and the resumed flag gates the error dialog.
 */
package com.mivorio.dev842139.app994730;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.view.MenuInflater;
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

public class Facebook68932 extends MivorioActivity {
  int themeId = -1;
  WebView webView;

  private int lastErrorCode = -1;
  /**
   * When true, handleUrl sends every non-web URL to other apps through UriRewriter.toExternalUri,
   * and sms/smsto links skip launchUri; while false, ordinary URLs load inside the WebView.
   */
  private boolean openExternally = false;
  /**
   * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a menu
   * built mid-load shows the spinner at once.
   */
  private boolean loading = false;
  /**
   * Gates both the WebView geolocation setting and the prompt handling in ChromeClient; while
   * false every page request for location is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * Last URL that started loading other than about:blank; refresh and the Retry button reload it,
   * and showConnectionError reacts only to errors on this URL.
   */
  private String pageUrl;
  /**
   * One flag drives all four zoom and viewport settings in onCreate together.
   */
  private boolean zoomEnabled = true;
  /**
   * True between onResume and onPause; showConnectionError skips its dialog while this is false.
   */
  private boolean resumed;

  /**
   * Pending geolocation answer, set together with geoOrigin while location permissions are being
   * requested and cleared once onRequestPermissionsResult invokes it.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  /**
   * Requested together under request code 1, the code onRequestPermissionsResult matches to finish
   * a geolocation prompt.
   */
  private static String[] LOCATION_PERMISSIONS = new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // -1 marks the theme id as not yet resolved.
    if (themeId == -1) {
      themeId = ThemeResolver.getThemeId(this);
    }

    setToolbarTitle(R.string.Facebook68932_activity_title);

    // Must run before any CookieSyncManager.getInstance call in onResume, onPause or
    // onPageFinished, which would otherwise throw IllegalStateException.
    CookieSyncManager.createInstance(this);

    webView = findViewById(R.id.webView1);

    webView.setWebChromeClient(new ChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new NavigationClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases are kept under the app's own data directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // From Lollipop on, mixed http content on https pages and third-party cookies are both
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom stays available while the on-screen zoom buttons are hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are handed to any app that views the URL with its MIME type; when none is
    // installed, LinkLauncher.openUrl is tried instead.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          LinkLauncher.openUrl(webView.getContext(), url);
        }
      }
    });


    String page = "";
    Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra returns null when the extra is absent, which the check below treats like an
      // empty page.
      page = intent.getStringExtra("com.mivorio.dev842139.app994730.NAVIGATION_PAGE");
    }
    if (page == null || page.equals("")) {
      // Restore the WebView's instance state.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Facebook68932_webview_content));
      }
    } else {
      page = "file:///android_asset/Facebook68932" + page;
      webView.loadUrl(page);
    }

    // Ad loading starts after the first page load is started; onDelayedAdLoad repeats the same
    // steps.
    findViewById(R.id.contentAdLayout);
    int adView = AdConfig.ViewIds.adView;
    AdLoader.load();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.mivorio.dev842139.app994730.R.array.activity_000_classes);
  }


  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Facebook68932_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so showRefreshIndicator and onPageFinished can swap this item's action view between a
    // spinner and its icon.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      showRefreshIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }


  @SuppressWarnings("deprecation")
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    int adView = AdConfig.ViewIds.adView;
    AdLoader.load();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through WebView history first; webView may be null after the render process is
    // gone, which falls through to the default handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // pageUrl is preferred over reload because after a load error the WebView shows
          // about:blank, and reload would reload the blank page.
          if (pageUrl != null) {
            webView.loadUrl(pageUrl);
          } else {
            webView.reload();
          }
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }


  @Override
  public void onPause() {
    super.onPause();
    // Reflective call so a missing WebView method is skipped silently.
    invokeWebViewMethod("onPause");
    // Cookie syncing stops while paused and restarts in onResume.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // Example: grantResults of [GRANTED, DENIED] gives allowed=false, and an empty array from
        // an interrupted request also gives false. The pending fields are cleared after invoking,
        // so a later result cannot answer the same prompt twice.
        if (geoCallback != null && geoOrigin != null) {
          boolean allowed = false;
          if (grantResults.length > 0) {
            allowed = true;
            for (int i : grantResults) {
              if (i != PackageManager.PERMISSION_GRANTED) {
                allowed = false;
                break;
              }
            }
          }
          geoCallback.invoke(geoOrigin, allowed, false);
          geoCallback = null;
          geoOrigin = null;
        } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the WebView history into the bundle; onCreate restores it when no page extra is given.
    if (webView != null)
      webView.saveState(outState);
  }

  /**
   * Calls a public no-argument WebView method by name; NoSuchMethodException, access errors and
   * exceptions thrown inside the method are all swallowed, making it a no-op when the call fails.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        WebView.class.getMethod(name).invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  MenuItem refreshItem;

  /**
   * Does nothing until onCreateOptionsMenu has stored the refresh item.
   */
  protected final void showRefreshIndicator() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
    }
  }

  private final class ChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Doubles the page's estimate, e.g. an estimated 5 MB grants a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Both permissions already held: allow at once; the false last argument means the grant is
        // not remembered for later prompts.
        if (ContextCompat.checkSelfPermission(Facebook68932.this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(Facebook68932.this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          geoCallback = callback;
          geoOrigin = origin;

          // With no rationale needed, permissions are requested directly; otherwise a dialog
          // explains first, where OK requests them and Cancel or backing out denies the page.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook68932.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
              !ActivityCompat.shouldShowRequestPermissionRationale(Facebook68932.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(Facebook68932.this, LOCATION_PERMISSIONS, 1);
          } else {
            String text = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Facebook68932.this, LOCATION_PERMISSIONS, 1);
                    break;
                }
              }
            };
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            new AlertDialog.Builder(Facebook68932.this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, dialogCallback)
                .setNegativeButton(android.R.string.cancel, dialogCallback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  private final class NavigationClient extends WebViewClient {

    /**
     * Last URL handled here, starting empty; when the WebView later navigates to about:blank,
     * handleUrl uses it to redo or reload that navigation.
     */
    String lastUrl = "";

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // API 24 and later route here; older platforms use the String overload below. Both end in
      // handleUrl.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed so the WebView does not try to load it.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      Uri uri = Uri.parse(url);
      return handleUrl(view, uri);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Returns true when the navigation is consumed (sent to another app or redirected) and false
     * when the WebView should load it. Checks run in order: app links, then fixed schemes, then
     * the openExternally branch, then in-place loading.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String uriString = uri.toString();

      if (UrlUtils.isAppLink(uri)) {
        if (!LinkLauncher.openAppLink(Facebook68932.this, uri)) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
              Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        launchIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UrlUtils.getTelUri(uri), 5432),
            R.string.dialer_not_available);
        return true;
      }
      if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchUri(UriRewriter.rewrite(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418),
            R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418),
            R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432),
            R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383),
            R.string.no_app_found_to_open_url);
        return true;
      }
      if (openExternally) {
        String intentString = null;
        Uri uriToPost = null;
        try {
          // Web URLs still load in the WebView even in external mode.
          if (UrlUtils.isWebUrl(uri)) {
            lastUrl = uriString;
            return false;
          }
          uriToPost = UriRewriter.toExternalUri(uri);
          intentString = uriToPost.toString();
          try {
            LinkLauncher.openUrl(view.getContext(), intentString);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentString;
          return true;
        } catch (Exception e) {
          if (UrlUtils.isWebUrl(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
          } else if (uriToPost != null) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uriToPost)),
                Toast.LENGTH_SHORT).show();
            lastUrl = intentString;
            return true;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
          }
        }
        lastUrl = uriString;
        return true;
      } else {
        if ("file:///android_asset/webkit/".equals(uriString)) {
          return false;
        }
        if ("about:blank".equalsIgnoreCase(uriString)) {
          Uri uriObj = Uri.parse(lastUrl);
          boolean matched = false;
          if (uriObj != null) {
            scheme = uriObj.getScheme();
            matched = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
                || "geo".equals(scheme) || "market".equals(scheme)
                || "vnd.youtube".equals(scheme) || "sms".equals(scheme)
                || "smsto".equals(scheme);
          }
          if (matched) {
            handleUrl(view, uriObj);
          } else {
            view.loadUrl(lastUrl);
          }
          return true;
        } else {
          // Every other URL is recorded before the WebView loads it.
          lastUrl = uriString;
        }
      }

      return false;
    }

    private boolean launchIntent(String action, Uri uri, int emptyAppStringId) {
      // Recorded before launching, so lastUrl changes even when no app handles the intent; any
      // exception shows the given message unless its id is 0.
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (emptyAppStringId != 0) {
          Toast.makeText(getApplicationContext(), emptyAppStringId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    private boolean launchUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        // LinkLauncher.createIntent builds the intent from the URI and its sms or smsto scheme.
        Intent intent = LinkLauncher.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clears the busy flag, restores the refresh icon and flushes cookies to storage.
      loading = false;
      if (refreshItem != null) {
        MenuItemCompat.setActionView(refreshItem, null);
      }
      CookieSyncManager.getInstance().sync();
      // Clearing history at the blank error page makes canGoBack false, so the back key in
      // onKeyDown leaves the screen instead of returning to the failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is excluded so refresh and Retry keep targeting the real page.
      if (!url.equals("about:blank")) {
        pageUrl = url;
      }
      loading = true;
      showRefreshIndicator();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // stop the browser from loading a browser error page
      showConnectionError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // stop the browser from loading a browser error page
      showConnectionError(view, request.getUrl().toString());
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // only destroying here, not recreating
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    private void showConnectionError(final WebView view, String failingUrl) {
      // stop the browser from loading a browser error page
      if (pageUrl != null && pageUrl.equals(failingUrl)) {
        view.loadUrl("about:blank");
        if (!resumed || isFinishing()) {
          return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Facebook68932.this);
        alertDialog.setTitle("No Internet connection");
        alertDialog.setMessage("Please check your connection and try again.");
        alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Retry reloads the last real page, which runs onPageStarted again and shows the
            // spinner.
            if (pageUrl != null) {
              view.loadUrl(pageUrl);
            }
          }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        alertDialog.create().show();
      }
    }
  }
}
