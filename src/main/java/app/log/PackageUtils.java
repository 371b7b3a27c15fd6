package app.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import app.library.model.MediaItem;
import app.library.model.PlaylistItem;
import app.player.PlayerController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;

public final class PackageUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the package is installed and can be launched.
     */
    public static boolean findPackage(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * A folder of the app's private storage. It is not created here.
     */
    public static File getSubDir(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Uuids compare ignoring case; two nulls are the same.
     */
    public static boolean isSameUuid(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isSame(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean matches(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * What the renderer opens (PlayerController.getItemId) for each item of items, or entry of a
     * group among them, whose id is in selected, in the list's order.
     */
    public static ArrayList<String> intersect(ArrayList<MediaItem> items, ArrayList<String> selected) {
        ArrayList<String> ids = new ArrayList<>();
        for (MediaItem item : items) {
            ArrayList<? extends MediaItem> members = item instanceof PlaylistItem
                    ? ((PlaylistItem) item).getEntries() : new ArrayList<>(Collections.singletonList(item));
            for (MediaItem member : members) {
                String id = member.name != null && selected.contains(member.name)
                        ? PlayerController.getInstance().getItemId(member) : null;
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Stores the value in the first slot of an out-parameter array, if there is one.
     */
    public static void setFirst(int[] out, int value) {
        if (out != null && out.length > 0) {
            out[0] = value;
        }
    }

    /**
     * An RSA public key in X.509 DER form.
     */
    public static PublicKey parsePublicKey(byte[] der) throws GeneralSecurityException {
        if (der == null) {
            throw new GeneralSecurityException("no public key");
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * An RSA public key as PEM or Base64 text, or in DER form.
     */
    public static PublicKey decodePublicKey(byte[] key) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("no public key");
        }
        String text = new String(key, StandardCharsets.US_ASCII).trim();
        if (text.startsWith("-----BEGIN")) {
            text = text.replaceAll("-----[A-Z ]+-----", "");
        }
        try {
            return parsePublicKey(Base64.decode(text, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return parsePublicKey(key);
        }
    }
}
