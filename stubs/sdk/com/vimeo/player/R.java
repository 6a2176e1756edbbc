// Stand-in for the player SDK's resource ids (com.vimeo.player.R): its toolbar id is the app's.
package com.vimeo.player;

public final class R {
    public static final class id {
        public static final int toolbar = tv.vhx.R.id.toolbar;
    }
}
