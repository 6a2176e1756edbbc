// Stand-in for the player SDK's TLS 1.2 helper (com.vimeo.player.vhx.tls.EnableTls12): every
// supported platform speaks TLS 1.2 already, so the builder is left as it is.
package com.vimeo.player.vhx.tls;

import okhttp3.OkHttpClient;

public final class EnableTls12 {
    private EnableTls12() {
    }

    public static OkHttpClient.Builder onPreApi22(OkHttpClient.Builder builder) {
        return builder;
    }
}
