/*
 * Produces a Glide cache Key per package from the installed versionCode and keeps one per package
 * name. getSignature looks in the shared map first. On a miss, createSignature reads PackageInfo
 * through getPackageInfo, turns it into text with getVersionString and wraps that in an ObjectKey.
 * putIfAbsent then keeps whichever key was stored first.
 */
package app.cache2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class AppVersionSignature {

    /**
     * Keyed by package name. This class adds entries but never removes them, and the map is
     * static, so a stored key stays for the life of the process.
     */
    public static final ConcurrentMap<String, Key> signatureCache=new ConcurrentHashMap<>();

    @Nullable
    public static PackageInfo getPackageInfo(@NonNull Context context){
        PackageInfo info=null;
        try {
            info=context.getPackageManager().getPackageInfo(context.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
        }
        return info;
    }

    @NonNull
    public static String getVersionString(@Nullable PackageInfo packageInfo){
        // A null PackageInfo gives a random UUID, so that key practically never matches an earlier
        // one. A versionCode of 42 gives "42".
        return packageInfo==null?UUID.randomUUID().toString():String.valueOf(packageInfo.versionCode);
    }

    @NonNull
    public static Key getSignature(@NonNull Context context){
        String packageName = context.getPackageName();
        Key result = signatureCache.get(packageName);
        if(result==null){
            result=createSignature(context);
            Key before=signatureCache.putIfAbsent(packageName,result);
            if(before!=null){
                result=before;
            }
        }
        return result;
    }

    @NonNull
    public static Key createSignature(@NonNull Context context){
        PackageInfo info = getPackageInfo(context);
        String signature = getVersionString(info);
        return new ObjectKey(signature);
    }
}
