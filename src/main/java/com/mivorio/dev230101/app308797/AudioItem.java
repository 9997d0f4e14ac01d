/*
 * A value object that moves between screens and AudioService in three forms. As a Parcel, the
 * protected constructor reads the seven strings in the order writeToParcel writes them. As JSON,
 * it goes through toJson and fromJson. By value, equals and hashCode both cover the same seven
 * fields. isRemote, isAsset and isCacheable sort the uri into a url, an asset file name or
 * neither, and any holder can change the public fields.
 */
package com.mivorio.dev230101.app308797;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * One track of a playlist: an asset file name or an http(s) address, with its title and details.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, parsed from the track type arrays ("audio" or "live_stream").
     */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "live_stream" (any case) gives LIVE_STREAM; anything else, null included, gives AUDIO.
         */
        public static Type fromName(String name) {
            // equalsIgnoreCase returns false for a null argument, so no separate null check is
            // needed.
            if ("live_stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            return AUDIO;
        }
    }

    /**
     * empty() hands out this one instance, so its public fields are shared by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // Keeping type non-null lets isCacheable, toJson and writeToParcel call its methods
        // without a check.
        this.type = type != null ? type : Type.AUDIO;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // The reading order must match writeToParcel; valueOf throws for a name that is not one of
        // the constants.
        type = Type.valueOf(in.readString());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * True for an http:// or https:// address (any case).
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a plain asset file name: not empty, not remote and without a scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }

    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a single null does not.
        return a == b || (a != null && b != null && a.equals(b));
    }

    /**
     * The uri without its "?query" and "#fragment"; null gives "".
     */
    public static String baseUri(String uri) {
        if (uri == null) {
            return "";
        }
        int end = uri.length();
        int query = uri.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = uri.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return uri.substring(0, end);
    }

    /**
     * One shared item with no uri and no title.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put removes the key for a null value, so null fields are left out and the
        // null fallbacks in fromJson read them back as null.
        json.put("title", title);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("uri", uri);
        json.put("description", description);
        // fromName reads "AUDIO" back as AUDIO and matches "LIVE_STREAM" to "live_stream" ignoring
        // case, so the type survives a round trip.
        json.put("type", type.name());
        return json;
    }

    public static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), Type.fromName(json.optString("type", null)));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsHelper.areEqual(uri, other.uri)
                && EqualsHelper.areEqual(title, other.title)
                && type == other.type
                && EqualsHelper.areEqual(description, other.description)
                && EqualsHelper.areEqual(artist, other.artist)
                && EqualsHelper.areEqual(album, other.album)
                && EqualsHelper.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { uri, title, type, description, artist, album, year });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }
}
