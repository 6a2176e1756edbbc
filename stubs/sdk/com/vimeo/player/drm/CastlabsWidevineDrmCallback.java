// Stand-in for the player SDK's Widevine licence callback (com.vimeo.player.drm.CastlabsWidevineDrmCallback).
// There is no DRM in this build: it only keeps the licence server details it is given.
package com.vimeo.player.drm;

public class CastlabsWidevineDrmCallback {
    private final String licenseUrl;
    private final String merchant;
    private final String assetId;
    private final long videoId;

    public CastlabsWidevineDrmCallback(String licenseUrl, String merchant, String assetId, long videoId) {
        this.licenseUrl = licenseUrl;
        this.merchant = merchant;
        this.assetId = assetId;
        this.videoId = videoId;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getAssetId() {
        return assetId;
    }

    public long getVideoId() {
        return videoId;
    }
}
