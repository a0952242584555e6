package com.ellador.dewa19;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable so the screen can keep it in its saved state and send
 * it in intents.
 */
public class AudioItem implements Parcelable {
    /**
     * The values of R.array.Audio470167_track_types are these constant names.
     */
    public enum Type {
        /** A file in the app's assets, the uri relative to the playlist's folder. */
        ASSET,
        /** A remote audio file (http or https URL), cacheable and shareable. */
        FILE,
        /** A live stream URL, shareable but not cacheable. */
        STREAM,
        /** An RSS feed URL; expansion replaces it by its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String host;
    public String bitrate;
    public String format;
    public Type type;

    /**
     * host is taken from the uri; bitrate starts empty, as no source gives one.
     */
    public AudioItem(final String uri, final String title, final String description, final Type type,
                     final String format) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.format = format;
        this.bitrate = "";
        // An asset name has no host, so it gets an empty one.
        final String uriHost = uri != null ? Uri.parse(uri).getHost() : null;
        this.host = uriHost != null ? uriHost : "";
    }

    private AudioItem(final Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        host = in.readString();
        bitrate = in.readString();
        format = in.readString();
        final String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.FILE;
    }

    public boolean hasShareableUri() {
        return type == Type.FILE || type == Type.STREAM;
    }

    /**
     * An item whose uri is null, so it matches no track by uri.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", null, "");
    }

    /**
     * Null-safe equals: two nulls are the same.
     */
    public static boolean same(final AudioItem a, final AudioItem b) {
        return Objects.equals(a, b);
    }

    /**
     * Trims the uri, lower-cases its scheme and host and drops a trailing slash, so
     * "HTTP://Example.com/a.mp3/ " and "http://example.com/a.mp3" compare equal.
     */
    public static String normalizeUri(final String uri) {
        String result = uri.trim();
        final int schemeEnd = result.indexOf("://");
        if (schemeEnd > 0) {
            int pathStart = result.indexOf('/', schemeEnd + 3);
            if (pathStart < 0) {
                pathStart = result.length();
            }
            result = result.substring(0, pathStart).toLowerCase(Locale.US) + result.substring(pathStart);
        }
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(host, other.host)
                && Objects.equals(bitrate, other.bitrate) && Objects.equals(format, other.format)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, host, bitrate, format, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(host);
        dest.writeString(bitrate);
        dest.writeString(format);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
