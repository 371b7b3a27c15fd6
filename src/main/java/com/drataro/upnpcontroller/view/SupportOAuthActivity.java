/*
 * Adds OAuth sign-in handling to BaseActivity. onCreate creates and prepares one AuthManager if
 * none exists. Redirects reach that manager through onUrl, from the web view dialog, or through
 * onNewIntent. onDestroy destroys the manager and clears the field, so calls made after that do
 * nothing.
 */
package com.drataro.upnpcontroller.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import auth.AuthManager;
import app.resources.AuthIds;
import app.resources.ConfigIds;
import app.resources.StringResources;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.ui.WebViewDialog;

public class SupportOAuthActivity extends BaseActivity implements AuthManager.Listener, WebViewDialog.UrlHandler {
    public AuthManager authManager = null;

    @Override
    public boolean shouldUseInternalBrowser(){
        return getResources().getBoolean(ConfigIds.oauth_use_internal_browse);
    }

    /**
     * Only a URL whose scheme equals the redirect scheme, ignoring case, is wrapped in an Intent
     * and handed to the auth manager, and its result is returned. Any other URL, or a missing
     * manager, gives false.
     */
    @Override
    public boolean onUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String auth_redirect_scheme_lower = getString(StringResources.auth_redirect_scheme_lower);
        if (auth_redirect_scheme_lower.equalsIgnoreCase(scheme)) {
            Intent intent = new Intent();
            intent.setData(uri);
            if(authManager != null) {
                return authManager.handleIntent(intent);
            }
        }
        return false;
    }

    @Override
    public void openAuthUrl(String authUrl){
        AppStateViewModel.getInstance().setSearchQuery(authUrl);
    }

    /**
     * Cancels the running flow, then prepares and resets the manager so it can start a new
     * sign-in.
     */
    public void stopAuth() {
        if(authManager != null){
            authManager.cancel();
            authManager.prepare();
            authManager.reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(authManager == null){
            authManager = new AuthManager(this,
                    AuthIds.auth_config,
                    ConfigManager.getInstance().getAppSettings().getTid());
            authManager.prepare();
        }

        // The launching intent is passed to the manager only when the activity is being recreated
        // from saved state.
        if(savedInstanceState != null){
            authManager.handleIntent(getIntent());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(authManager != null){
            authManager.destroy();
            authManager = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(authManager != null) {
            authManager.handleIntent(intent);
        }
    }
}
