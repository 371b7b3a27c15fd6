package s;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Registry;

/**
 * The default registerComponents leaves the Registry unchanged, so a subclass registers nothing unless it overrides
 * registerComponents.
 */
public abstract class NoOpLibraryGlideModule extends com.bumptech.glide.module.LibraryGlideModule {

    @Override
    public void registerComponents(
            @NonNull Context context, @NonNull com.bumptech.glide.Glide glide, @NonNull Registry registry) {
    }
}
