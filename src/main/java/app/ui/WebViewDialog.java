/*
 * Shows one address in an embedded WebView with exit and open-in-browser buttons, and decides for
 * each navigation whether to defer to the WebView, pass the address to the activity or open it
 * outside. onCreateView lets fitViewToScreen find the views, then setupWebView reads the address
 * stored by newInstance and flags it as an auth login or plexPage address by prefix. It enables
 * JavaScript only for those two flags, and DOM storage only for plexPage, then loads it.
 * Navigation requests go through handleUrl, which relies on currentUrl set by onPageFinished. Back
 * presses step through the WebView history while it has any.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.fragment.BaseDialogFragment;

import app.data.Builder;

import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.settings.AppStateViewModel;

import app.log.Logger;

public class WebViewDialog extends BaseDialogFragment {
    public static final String TAG = WebViewDialog.class.getName();

    /**
     * The starting address; setupWebView reads the arguments only while it is null, and handleUrl
     * compares navigations against it.
     */
    public String url;
    public boolean stateSaved;
    /**
     * Set when url starts with the StringResources.auth_login_domain string; it hides the browser
     * button and lets handleUrl pass other hosts to the activity.
     */
    public boolean authLogin = false;
    /**
     * Set by a fixed address prefix in setupWebView; once currentUrl is set, handleUrl defers all
     * of its navigations to the default decision.
     */
    public boolean plexPage = false;

    //view
    public WebView webView;
    public ImageView exitButton;
    public ImageView browserButton;
    /**
     * Last address reported by onPageFinished; it stays null until the first page finishes, and
     * until then handleUrl defers every navigation to the default.
     */
    public String currentUrl;

    private void onExitClick(View view) {
            dismiss();
    }

    /**
     * Opens the starting url, not currentUrl, so pages reached inside the view are not what gets
     * opened.
     */
    private void onBrowserClick(View view) {
        openInBrowser(this.url);
    }

    /**
     * The address travels in the arguments under WEB_VIEW_URL_KEY, which setupWebView reads back.
     */
    public static WebViewDialog newInstance(String url) {
        WebViewDialog dialog = new WebViewDialog();

        Bundle args = new Bundle();
        args.putString("WEB_VIEW_URL_KEY", url);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Besides the base layout work, it looks up the views setupWebView uses, so it must run first.
     */
    @Override
    public void fitViewToScreen(View view) {
        super.fitViewToScreen(view);
        webView = view.findViewById(ViewIds.wv_main);
        browserButton = view.findViewById(ViewIds.iv_browser);
        exitButton = view.findViewById(ViewIds.iv_exit);
    }

    /**
     * Returns true when it consumed the back press by going back in the page history; false leaves
     * the press unhandled.
     */
    @Override
    public boolean interceptBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView(Bundle savedInstanceState) {
        if (url == null) {
            Bundle args = getArguments();

            if (args != null) {
                url = args.getString("WEB_VIEW_URL_KEY");
            }
        }

        if (url != null) {
            // getString needs the fragment to be attached, which holds here because this runs from
            // onCreateView.
            if (url.startsWith(getString(StringResources.auth_login_domain))) {
                authLogin = true;
            }
            if (url.startsWith("https://www.plex.tv")) {
                plexPage = true;
            }
        }

        WebViewClient webViewClient = new WebViewClient() {
            // Wraps the superclass decision so handleUrl can ask for it lazily, only in the
            // branches that defer.
            private Boolean defaultOverride(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Calls with only a String address go straight to the superclass and never reach
                // handleUrl.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null) {
                    Uri uri = request.getUrl();
                    if (uri != null) {
                        String url = uri.toString();

                        return handleUrl(view, url, () -> defaultOverride(view, request));
                    }
                }
                // A request or address that is null gets the superclass decision.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page switches handleUrl from deferring everything to checking
                // each address.
                currentUrl = url;
            }

        };

        webView.setWebViewClient(webViewClient);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        // JavaScript stays off for any address that is neither an auth login nor plexPage.
        if (authLogin || plexPage) {
            webView.getSettings().setJavaScriptEnabled(true);
            if (plexPage) {
                webView.getSettings().setDomStorageEnabled(true);
            }
        }

        if (url != null) {
            webView.loadUrl(url);
        }

        exitButton.setOnClickListener(this::onExitClick);
        // INVISIBLE hides the button but keeps its space in the layout.
        browserButton.setVisibility(authLogin ? View.INVISIBLE : View.VISIBLE);
        browserButton.setOnClickListener(this::onBrowserClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.dialog_web_view, container, false);
        stateSaved = false;
        fitViewToScreen(v);
        setupWebView(savedInstanceState);
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skipped after a state save; otherwise the shared searchQuery is cleared.
        if (!stateSaved) {
            AppStateViewModel.getInstance().searchQuery.postValue(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * Null or empty input does nothing. The first try aims ACTION_MAIN at one fixed browser
     * package; if no activity takes it, ACTION_VIEW lets any handler open the address.
     * IllegalStateException, which Fragment.startActivity throws when not attached, is logged in
     * both attempts.
     */
    public final void openInBrowser(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                Logger.error(getClass().getSimpleName(), e1.toString());
            } catch (IllegalStateException e1) {
                Logger.error(getClass().getSimpleName(), e1.toString());
            }
        } catch (IllegalStateException e1) {
            Logger.error(getClass().getSimpleName(), e1.toString());
        }
    }

    /**
     * An activity implementing this can claim an address from handleUrl; returning true makes the
     * dialog dismiss itself.
     */
    public interface UrlHandler {
        boolean onUrl(String url);
    }

    /**
     * Its result is returned from shouldOverrideUrlLoading, where true stops the WebView from
     * loading the address. Checks run in order, and each returns early: no finished page, same
     * address as url, plexPage, auth login, and otherwise the address opens outside.
     */
    public final boolean handleUrl(WebView view, String url, Builder<Boolean> defaultOverride) {
        if (currentUrl == null) {
            return defaultOverride != null && defaultOverride.build() == Boolean.TRUE;
        }

        // compare the addresses without their query part
        int qPos = url != null ? url.indexOf("?") : -1;
        // qPos > 0 strips a query part. Example: a/b?x=1 and A/b?y=2 both reduce to a matching a/b
        // and count as the same address.
        String strippedUrl = qPos > 0 ? url.substring(0, qPos) : url;

        String checkUrl = this.url;

        qPos = checkUrl != null ? checkUrl.indexOf("?") : -1;
        String strippedCheckUrl = qPos > 0 ? checkUrl.substring(0, qPos) : checkUrl;

        if (strippedUrl != null && strippedUrl.equalsIgnoreCase(strippedCheckUrl)) {
            return defaultOverride != null && defaultOverride.build() == Boolean.TRUE;
        }

        if (plexPage) {
            return defaultOverride != null && defaultOverride.build() == Boolean.TRUE;
        }

        if (authLogin && checkUrl != null && url != null) {
            int prefix = checkUrl.indexOf("//");
            if (prefix >= 0) {
                prefix += 2;

                int slash = checkUrl.indexOf("/", prefix);
                if (slash >= 0) {
                    String host = checkUrl.substring(0, slash).toLowerCase();

                    if (url.toLowerCase().startsWith(host)) {
                        return defaultOverride != null && defaultOverride.build() == Boolean.TRUE;
                    }
                }
            }

            // An address outside that host is offered to the activity through UrlHandler.
            FragmentActivity activity = getActivity();
            if (activity instanceof UrlHandler && ((UrlHandler)activity).onUrl(url)) {
                try {
                    // dismiss can throw IllegalStateException after state is saved; it is logged,
                    // and true is still returned so the WebView does not load the claimed address.
                    dismiss();
                } catch (IllegalStateException e) {
                    Logger.error(TAG, e.toString());
                }
                return true;
            }

            // No handler took it, so the default decision applies.
            return defaultOverride != null && defaultOverride.build() == Boolean.TRUE;
        }

        // Any other address is opened outside, and true keeps the WebView from loading it.
        openInBrowser(url);
        return true;
    }
}
