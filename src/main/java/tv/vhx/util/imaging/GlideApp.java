package tv.vhx.util.imaging;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * The entry point of the generated API: the request managers it hands out are {@link GlideRequests}, made by
 * com.bumptech.glide.GeneratedRequestManagerFactory for {@link VHXAppGlideModule}.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
