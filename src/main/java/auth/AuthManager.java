package auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.lifecycle.MutableLiveData;

import app.auth.OAuthClient;
import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Scanner;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * An OAuth 2 login with an authorization code: opens the service's login page, takes the
 * redirect that carries the code and trades the code for tokens at the token endpoint. The
 * endpoints, the redirect URI and the scope come from the JSON resource given to the constructor;
 * a system property "auth." followed by a key replaces that value.
 */
public class AuthManager {
    public static final String TAG = "AuthManager";

    /**
     * The host activity: it shows the login page itself or lets a browser show it.
     */
    public interface Listener {
        boolean shouldUseInternalBrowser();

        void openAuthUrl(String authUrl);
    }

    /**
     * The tokens TidalAuthViewModel.onAuthorized takes.
     */
    public static class Result extends OAuthClient.AuthorizedResult {
    }

    /**
     * TRUE once a login page was opened; the tokens follow in authResult.
     */
    public final MutableLiveData<Boolean> authStarted = new MutableLiveData<>();
    public final MutableLiveData<Result> authResult = new MutableLiveData<>();

    public Context context;
    public final JSONObject config;
    public final String clientId;
    public final OkHttpClient client = new OkHttpClient();
    /**
     * state and PKCE verifier of the login in progress; null when none may answer.
     */
    public String state;
    public String verifier;
    public Call tokenCall;

    public AuthManager(Context context, int configId, String clientId) {
        this.context = context;
        this.clientId = clientId;
        JSONObject json;
        try (InputStream in = context.getResources().openRawResource(configId)) {
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            json = new JSONObject();
        }
        config = json;
    }

    public final String get(String key) {
        return System.getProperty("auth." + key, config.optString(key));
    }

    /**
     * Makes a new state and code verifier, so only the login started after this can answer.
     */
    public void prepare() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        verifier = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        random.nextBytes(bytes);
        state = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public void startOAuthLogin() {
        if (state == null) {
            prepare();
        }
        String challenge;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII"));
            challenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            return;
        }
        String url = Uri.parse(get("authorization_endpoint_uri")).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", get("redirect_uri"))
                .appendQueryParameter("scope", get("authorization_scope"))
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build().toString();
        authStarted.postValue(Boolean.TRUE);
        if (context instanceof Listener && ((Listener) context).shouldUseInternalBrowser()) {
            ((Listener) context).openAuthUrl(url);
        } else if (context != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Returns true when the intent is the redirect of the login in progress. Its code is then
     * traded for tokens in the background, and the result posted to authResult.
     */
    public boolean handleIntent(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        String redirect = get("redirect_uri");
        if (uri == null || redirect.isEmpty() || !uri.normalizeScheme().toString().startsWith(redirect) || state == null
                || !state.equals(uri.getQueryParameter("state"))) {
            return false;
        }
        String code = uri.getQueryParameter("code");
        String codeVerifier = verifier;
        reset();
        if (code == null) {
            Logger.error(TAG, "login refused: " + uri.getQueryParameter("error"));
            return true;
        }
        FormBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", redirect)
                .add("client_id", clientId)
                .add("code_verifier", codeVerifier)
                .build();
        Call call = tokenCall = client.newCall(new Request.Builder().url(get("token_endpoint_uri")).post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, e.toString());
                authStarted.postValue(Boolean.FALSE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (!response.isSuccessful() || !json.has("access_token")) {
                        throw new IOException("token " + response.code() + ": " + json);
                    }
                    Result result = new Result();
                    result.accessToken = json.getString("access_token");
                    result.refreshToken = json.optString("refresh_token", null);
                    JSONObject user = json.optJSONObject("user");
                    result.userId = json.has("user_id") ? json.getString("user_id")
                            : user != null ? user.optString("userId", null) : null;
                    result.userName = user != null ? user.optString("username", null) : null;
                    if (json.has("expires_in")) {
                        result.tokenExpire = System.currentTimeMillis() + json.getLong("expires_in") * 1000L;
                    }
                    authResult.postValue(result);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    authStarted.postValue(Boolean.FALSE);
                } finally {
                    response.close();
                }
            }
        });
        return true;
    }

    /**
     * Stops a token request under way; its answer is dropped.
     */
    public void cancel() {
        Call call = tokenCall;
        if (call != null) {
            call.cancel();
            tokenCall = null;
        }
    }

    /**
     * Forgets the login in progress, so a late redirect is not taken.
     */
    public void reset() {
        state = null;
        verifier = null;
    }

    public void destroy() {
        cancel();
        reset();
        context = null;
    }
}
