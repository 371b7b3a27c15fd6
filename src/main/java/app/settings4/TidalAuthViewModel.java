/*
 * Handles the settings actions for a streaming account: credential login, OAuth completion,
 * display name, website and logout. Credential login encrypts the password with RSA OAEP under a
 * public key from the player controller. It hands the Base64 result, not the plain password, to
 * setCredential. OAuth completion turns an absolute expiry time into the seconds left and passes
 * the tokens to both the controller and MediaLoader.
 */
package app.settings4;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.lifecycle.ViewModel;

import app.auth.OAuthClient;
import app.log.Logger;
import app.log.PackageUtils;
import app.media2.MediaLoader;
import app.player.PlayerController;
import app.settings.AppStateViewModel;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class TidalAuthViewModel extends ViewModel {
    public static final String TAG = "r1.i0";

    public void clearState() {
    }

    /**
     * Does nothing unless both login and password are non-empty. A security exception is only
     * logged, so no credential is queued.
     */
    public void loginWithCredentials(String login, String password) {
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            try {
                byte[] key = PlayerController.getInstance().getCredentialPublicKey();

                Cipher cipher;
                // From Android P on, the default provider supplies the cipher; earlier versions
                // ask for the "BC" provider by name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
                } else {
                    cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
                }

                cipher.init(Cipher.ENCRYPT_MODE, PackageUtils.decodePublicKey(key));
                // getBytes() with no argument uses the platform default charset, which is UTF-8 on
                // Android.
                byte[] encrypted = cipher.doFinal(password.getBytes());
                String passToken = Base64.encodeToString(encrypted, encrypted.length);

                // The refresh mark is set before the credential is sent.
                MediaLoader.markRefreshed();
                PlayerController.getInstance().setCredential("tidalhifi.com", login, passToken);
            } catch (GeneralSecurityException exception) {
                Logger.error(TAG, exception.toString());
            }
        }
    }

    public void onAuthorized(OAuthClient.AuthorizedResult authorized) {
        final PlayerController manager = PlayerController.getInstance();
        // Nothing is posted when isTidalSupported() is false.
        if (!manager.isTidalSupported()) {
            Logger.debug(TAG, "tidalOAuthAuthorized but tidal not support");
            return;
        }

        // Stays 0 when no expiry is given. tokenExpire is an epoch time in milliseconds: an expiry
        // 3,600,000 ms ahead gives 3600, and a past expiry gives a negative value.
        int expiresIn = 0;
        if (authorized.tokenExpire != null) {
            Logger.debug(TAG, "authorized.tokenExpire:" + authorized.tokenExpire);
            final long expiresMiliSecond = authorized.tokenExpire - System.currentTimeMillis();
            expiresIn = (int) (expiresMiliSecond / 1000);
        }

        // OAuth login passes an empty password alongside the access and refresh tokens.
        manager.setOauth("tidal.oauth2", authorized.userName, "",
                authorized.accessToken, authorized.refreshToken, expiresIn, authorized.userId);

        MediaLoader.applyBrowserLogin(authorized.accessToken, authorized.userId);
    }

    public void ensureDisplayName() {
        MediaLoader.markRefreshed();
        PlayerController manager = PlayerController.getInstance();
        // A single space is stored when no user name is set, so the name is no longer empty.
        if (TextUtils.isEmpty(manager.getTidalUserName())) {
            manager.setTidalUserName(" ");
        }
    }

    public void openTidalWebsite() {
        final String query = "http://www.tidal.com";
        AppStateViewModel.getInstance().setSearchQuery(query);
    }

    public void logout() {
        // Resets the refresh state before the stored credential for the account is removed.
        MediaLoader.resetRefresh();
        PlayerController.getInstance().clearCredentialAccount("tidalhifi.com");
    }
}
