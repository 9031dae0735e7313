/*
 * Turns the track info looked up for one AudioItem into the activity's dialog 2. Title and
 * description come from the item, and artist, album and year from the result. The Shoutcast field
 * is always cleared.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

final class Audio297818TrackInfoListener implements TrackInfoListener {
  final Audio297818 activity;
  final AudioItem audioItem;

  Audio297818TrackInfoListener(Audio297818 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    activity.removeDialog(3);
    activity.pendingItem = null;
    activity.trackInfoTitle = audioItem.title;
    // A null trackInfo leaves artist, album and year as empty strings, not null.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.trackInfoScrollY = 0;
    // showingTrackInfo is set only after all info fields are filled.
    activity.showingTrackInfo = true;
    // Cleared just before showing, as in the fallback path, so both leave metadataTask null.
    activity.metadataTask = null;
    activity.showDialog(2);
  }
}
