package tv.vhx.video.playback;

import tv.vhx.api.models.item.Item;
import tv.vhx.api.models.video.Video;

/**
 * Carries only a video id, taken from an Item, a Video or a raw number; the no-argument
 * constructor leaves it 0.
 */
public class PlaylistItem {
    public long id;

    PlaylistItem() {}

    public PlaylistItem(Item item) {
        this.id = item.getId();
    }

    public PlaylistItem(Video video) {
        this.id = video.getId();
    }

    public PlaylistItem(long id) {
        this.id = id;
    }
}
