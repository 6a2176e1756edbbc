package tv.vhx.util.imaging;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options of the generated API, which {@link GlideRequests} keeps as its default options.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
