package s;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Registry;

/**
 * The default b leaves the Registry unchanged, so a subclass registers nothing unless it overrides
 * b.
 */
public abstract class d_2 implements f_2 {

    @Override
    public void b(
            @NonNull Context context, @NonNull com.bumptech.glide.b_2 glide, @NonNull Registry registry) {
    }
}
