/*
 * Process-wide singleton that tracks the current session token, a map from keys to stored values,
 * and callbacks waiting for a token refresh. loadToken picks the raw key from the player
 * controller or falls back to the default key, and getCurrentValue looks that key up in values.
 * When a request fails, handleTokenError reads the JSON subStatus to decide whether a refresh is
 * needed, parks the retry callback with addCallback and may start a relogin. A later putValue
 * resolves every parked callback with true. Any callback still pending 600 ms after it was added
 * is resolved with false on the main thread.
 */
package app.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.data.BooleanCallback;
import app.log.Logger;
import app.player.PlayerController;
import app.token.TokenUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
  public static final String TAG = "v0.c";

  /**
   * Created on the first getInstance call and reused afterwards.
   */
  public static SessionManager instance;
  @NonNull
  public static SessionManager getInstance() {
    if (instance == null) {
      instance = new SessionManager();
    }
    return instance;
  }

  /**
   * Keyed by the raw key held in currentKey, since getCurrentValue reads the entry for that key.
   */
  public final HashMap<String, String> values = new HashMap<>();
  public final ArrayList<BooleanCallback> pendingCallbacks = new ArrayList<>();
  public String currentKey;
  public String defaultKey;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The token a relogin was last started for. handleTokenError starts no second relogin for it,
   * and putValue does not release callbacks when storing under this key.
   */
  public String activeToken;
  public String username;

  /**
   * Runs from the handler 600 ms after addCallback. If putValue or clearCallbacks already removed
   * the callback, it does nothing; otherwise it reports false and drops the callback.
   */
  private void expireCallback(BooleanCallback callback) {
    synchronized (this.pendingCallbacks) {
      if (this.pendingCallbacks.contains(callback)) {
        callback.onResult(false);
        this.pendingCallbacks.remove(callback);
      }
      return;
    }
  }

  /**
   * Prefers the player's Tidal token and falls back to defaultKey when that is null. The raw
   * key is kept in currentKey, and the normalized form is returned.
   */
  public String loadToken() {
    PlayerController controller = PlayerController.getInstance();
    String token = controller.getTidalToken();
    this.currentKey = token != null ? token : this.defaultKey;
    return TokenUtils.normalize(this.currentKey);
  }

  public String getToken() {
    return TokenUtils.normalize(this.currentKey);
  }

  /**
   * When no key is loaded yet, loadToken fills currentKey first. If the player token and
   * defaultKey are both null, the lookup is made with a null key.
   */
  public String getCurrentValue() {
    String key = this.currentKey;
    if (key == null) {
      loadToken();
    }
    return getValue(this.currentKey);
  }

  public String getValue(String key) {
    return this.values.get(key);
  }

  public final void addCallback(BooleanCallback callback) {
    if (callback != null) {
      synchronized (this.pendingCallbacks) {
        this.pendingCallbacks.add(callback);
      }
      // The expiry is posted in every case, and a callback resolved earlier makes it a no-op.
      // Adding the same callback twice schedules two expiries, and each one removes one copy.
      this.handler.postDelayed(() -> expireCallback(callback), 600);
    }
  }

  /**
   * Returns true when a refresh is under way or has already happened. Returns false when the body
   * or token is null, when the body lacks an integer subStatus, when the subStatus is not one of
   * the five listed, or when no username is set.
   */
  public boolean handleTokenError(String token, int httpCode, String errorBody, BooleanCallback retryCallback) {
    if (errorBody != null && token != null) {
      try {
        JSONObject obj = new JSONObject(errorBody);
        int subStatus = obj.getInt("subStatus");
        // Only these sub-statuses lead to a token refresh
        if (subStatus != 6001 && subStatus != 11101) {
          switch (subStatus) {
            case 11001, 11002, 11003 -> {
            }
            default -> {
              return false;
            }
          }
        }
        Logger.debug(TAG, "Token need refresh");
        PlayerController controller = PlayerController.getInstance();
        String serverToken = controller.getTidalToken();
        // A different server token means the refresh already happened, so the caller is told at
        // once to retry. Example: token "a" failed while the server now holds "b", so the callback
        // gets true and the method returns true.
        if (!token.equals(TokenUtils.normalize(serverToken))) {
          if (retryCallback != null) {
            retryCallback.onResult(true);
          }
          return true;
        }
        addCallback(retryCallback);
        // The callback is already parked above. A relogin for this exact token is already in
        // flight, so another one is not started.
        if (token.equals(this.activeToken)) {
          return true;
        }
        Logger.debug(TAG, "Relogin to get new token");
        // With an empty username the method falls through to false, but the callback stays parked
        // and expires with false after 600 ms.
        if (!TextUtils.isEmpty(this.username)) {
          controller.reloginCredentialService(username, serverToken);
          this.activeToken = token;
          return true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  public void putValue(String key, String value) {
    this.values.put(key, value);
    // Callbacks run while the list lock is held. A callback must not add to the list from this
    // thread, because changing an ArrayList during iteration throws
    // ConcurrentModificationException.
    if (key != null && !key.equals(this.activeToken)) {
      synchronized (this.pendingCallbacks) {
        for (BooleanCallback cb : this.pendingCallbacks) {
          cb.onResult(true);
        }
        this.pendingCallbacks.clear();
      }
    }
  }

  public void setUsername(String name) {
    this.username = name;
  }

  public void setDefaultKey(String key) {
    this.defaultKey = key;
  }

  public void clearCallbacks() {
    synchronized (this.pendingCallbacks) {
      this.pendingCallbacks.clear();
    }
  }
}
