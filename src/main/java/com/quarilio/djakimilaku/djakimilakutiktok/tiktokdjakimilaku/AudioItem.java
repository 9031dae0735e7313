/*
 * Carries a track as a Parcelable, writing its seven fields in a fixed order with the type as its
 * label. Equality is by value through isSameAs, which AudioService uses to tell whether a
 * requested track is the one already loaded. TrackType converts between the label strings and the
 * enum.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its uri and the kind of source the uri names. An asset uri
 * is relative to the playlist's folder in the app's assets.
 */
public class AudioItem implements Parcelable {

	/** The kind of source a track comes from, as written in the <code>*_track_types</code> arrays. */
	public enum TrackType {
		/** A file in the app's assets. */
		ASSET("asset"),
		/** A file on the device. */
		FILE("file"),
		/** A file on a web server. */
		REMOTE("remote"),
		/** A live stream, with no end and no fixed length. */
		STREAM("stream"),
		/** A .pls or .m3u file listing tracks; a playlist expansion replaces it by those tracks. */
		PLAYLIST("playlist");

		/** The name used in the resource arrays and in saved playlists. */
		final String label;

		TrackType(String label) {
			this.label = label;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type named by a track type string. */
		static TrackType fromString(String label) {
			for (TrackType type : values()) {
				// Exact, case-sensitive match: "Asset" does not match ASSET.
				if (type.label.equals(label)) {
					return type;
				}
			}
			// Also reached with a null label, since equals(null) is false, so a parcel holding a
			// null type string fails to unparcel.
			throw new IllegalArgumentException("Unknown track type: " + label);
		}
	}

	/** The item that stands for no track. Shared: don't change its fields. */
	private static final AudioItem EMPTY = new AudioItem(TrackType.FILE, "", "", "");

	/**
	 * Public and mutable. The constructor leaves artist, album and year unset, so they start null.
	 */
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType type;

	AudioItem(TrackType type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	private AudioItem(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		uri = in.readString();
		type = TrackType.fromString(in.readString());
	}

	/** The shared item with no texts and an empty uri. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null or both hold the same track (see isSameAs). */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Example: areSame(null, null) is true by ==, areSame(null, x) is false, and areSame(x,
		// null) reaches isSameAs and returns false.
		return a == b || (a != null && a.isSameAs(b));
	}

	/** True when the other item has the same type, uri and texts. */
	public boolean isSameAs(AudioItem other) {
		return other != null
				&& type == other.type
				&& TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title)
				&& TextUtils.equals(artist, other.artist)
				&& TextUtils.equals(album, other.album)
				&& TextUtils.equals(year, other.year)
				&& TextUtils.equals(description, other.description);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** True when the uri is an http or https URL. */
	public boolean isRemote() {
		// Decided by the uri alone, not the type, so a STREAM with an http uri is remote as well.
		return isHttpUrl(uri);
	}

	/** A remote item's url means something off the device, so it can be shared. */
	public boolean hasShareableUrl() {
		return isRemote();
	}

	static boolean isHttpUrl(String uri) {
		// Case-sensitive, so an uppercase scheme is not matched; a null uri throws
		// NullPointerException.
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		// Writes the label rather than the enum name, and the Parcel constructor reads it back
		// through fromString.
		out.writeString(type.label);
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
}
