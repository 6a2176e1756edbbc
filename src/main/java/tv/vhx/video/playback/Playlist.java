/*
 * Holds an ordered list of video ids. It is built from API items, and only Video instances are
 * kept. It converts to and from a Gson JSON string, and the Parcelable methods reuse that string.
 * The subList methods return independent Playlist copies rather than views of this list.
 */
package tv.vhx.video.playback;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.api.models.item.Item;
import tv.vhx.api.models.video.Video;

public class Playlist extends ArrayList<PlaylistItem> implements Parcelable {

    public Playlist() {
    }

    public Playlist(List<Item> items) {
        // A null list yields an empty playlist. Items that are not Video are silently dropped.
        if (items != null) {
            for (Item item : items) {
                if (item instanceof Video) {
                    add(new PlaylistItem(item));
                }
            }
        }
    }

    public static Playlist fromVideos(List<Video> videos) {
        List<Item> items = new ArrayList<>();
        // Widens List<Video> to List<Item> so the filtering constructor can be reused.
        items.addAll(videos);
        return new Playlist(items);
    }

    public String serializeToString() {
        return new Gson().toJson(this);
    }

    public static Playlist fromString(String serialized) {
        return new Gson().fromJson(serialized, Playlist.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole list travels as one JSON string, and createFromParcel parses it back with
        // fromString.
        dest.writeString(serializeToString());
    }

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public Playlist createFromParcel(Parcel in) {
                    return fromString(in.readString());
                }

                public Playlist[] newArray(int size) {
                    return new Playlist[size];
                }
            };

    @Override
    public Playlist subList(int start, int end) {
        Playlist playlist = new Playlist();
        // The range is copied into a new Playlist, so later edits to either list don't affect the
        // other; the PlaylistItem objects themselves are shared.
        playlist.addAll(super.subList(start, end));
        return playlist;
    }

    public Playlist subList(int start) {
        Playlist playlist = new Playlist();
        // Passing start equal to size() gives an empty playlist.
        playlist.addAll(super.subList(start, this.size()));
        return playlist;
    }

    public static Playlist forItem(long id) {
        Playlist playlist = new Playlist();
        playlist.add(new PlaylistItem(id));
        return playlist;
    }
}
