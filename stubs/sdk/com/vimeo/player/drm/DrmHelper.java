// Stand-in for the player SDK's offline DRM helper (com.vimeo.player.drm.DrmHelper).
// There is no Widevine support in this build, so no init data, licence or licence time is ever had.
package com.vimeo.player.drm;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmInitData;

public final class DrmHelper {
    private DrmHelper() {
    }

    /** The stream's DRM init data, or null when it cannot be read (always, without DRM). */
    public static DrmInitData getDrmInitData(Context context, String url) {
        return null;
    }

    /** The offline licence, or null when none can be had (always, without DRM). */
    public static byte[] downloadLicense(CastlabsWidevineDrmCallback callback, DrmInitData initData) {
        return null;
    }

    /** Seconds the licence stays valid; 0 without DRM. */
    public static long getLicenseDuration(CastlabsWidevineDrmCallback callback, DrmInitData initData, byte[] license) {
        return 0;
    }
}
