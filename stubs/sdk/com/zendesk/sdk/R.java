// Stand-in for the support SDK's resource ids (com.zendesk.sdk.R): its container id is the app's.
package com.zendesk.sdk;

public final class R {
    public static final class id {
        public static final int container = tv.vhx.R.id.container;
    }
}
