// Stand-in for the player SDK's API video file (com.vimeo.player.vhx.model.VHXVideoQuality): one entry
// of a video's files list, read from the API server's JSON.
package com.vimeo.player.vhx.model;

import com.google.gson.annotations.SerializedName;
import com.vimeo.player.core.VideoQuality;

public class VHXVideoQuality extends VideoQuality {
    String method;
    String quality;
    String format;
    String codec;
    @SerializedName("_links")
    VHXVideoInfo.Links links;

    public String getMethod() {
        return method;
    }

    public String getQuality() {
        return quality;
    }

    public String getFormat() {
        return format;
    }

    public String getCodec() {
        return codec;
    }

    @Override
    public String fetchUrl() {
        return links != null && links.source != null ? links.source.href : null;
    }
}
