/*
 * Typed image request builder that adds no behaviour of its own; every option and load call is
 * inherited from the library's builder.
 */
package tv.vhx.util.imaging;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The request builder of the generated API, made by {@link GlideRequests#as(Class)}.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only code in this package can construct one.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass, @NonNull android.content.Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
