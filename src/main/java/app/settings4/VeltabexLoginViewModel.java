/*
 * Signs the renderer in to and out of the Veltabex account. login encrypts the password with
 * RSA-OAEP under the public key from PlayerController and Base64-encodes the result. It then
 * records the user id for the current renderer and sends the credential. logout resets the browse
 * request time and clears the account on the renderer.
 */
package app.settings4;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.lifecycle.ViewModel;

import app.history.AppSettings;
import app.log.Logger;
import app.log.PackageUtils;
import app.player.PlayerController;
import app.veltabex.browse.BrowseManager;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Sends Veltabex credentials to the renderer, with the password encrypted under the renderer's public
 * key.
 */
public class VeltabexLoginViewModel extends ViewModel {
    public static final String TAG = "r1.e";

    /**
     * An empty user id or password returns at once, before any key is fetched.
     */
    public void login(String userId, String veltabexPass) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(veltabexPass))
            return;
        try {
            byte[] keyArray = PlayerController.getInstance().getCredentialPublicKey();
            // API level 28 and up uses the default provider; older levels name the "BC" provider
            // explicitly for the same transformation.
            Cipher cipher = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding") : Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
            // getBytes() below uses the platform default charset, which is UTF-8 on Android.
            cipher.init(Cipher.ENCRYPT_MODE, PackageUtils.parsePublicKey(keyArray));
            byte[] encryptedString = cipher.doFinal(veltabexPass.getBytes());
            String veltabexPassword = Base64.encodeToString(encryptedString, encryptedString.length);

            // These steps run only after encryption has succeeded. A GeneralSecurityException
            // skips them all and is only logged, so nothing is saved or sent.
            BrowseManager.touchRequestTime();
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.saveLastVeltabexLoginInfo(appSettings.getRendererUUID(), userId);
            PlayerController.getInstance().setCredential("veltabex.com", userId, veltabexPassword);
        } catch (GeneralSecurityException exception) {
            Logger.error(TAG, exception.toString());
        }
    }

    public void logout() {
        // The request time is reset before the account is cleared on the renderer.
        BrowseManager.resetRequestTime();
        PlayerController.getInstance().clearCredentialAccount("veltabex.com");
    }

    public void openSignup() {
        // Opens sign-up by passing its address to setSearchQuery, as openReleaseNotes does for
        // release notes.
        AppStateViewModel.getInstance().setSearchQuery("http://www.veltabex.com/signup");
    }

    public void stopLogin() {

    }
}
