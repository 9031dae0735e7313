/*
 * Runnable that moves the Audio297818 activity from dialog 3 to dialog 2 for one item, filling its
 * track-info fields from that item alone.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

final class Audio297818ItemInfoFallback implements Runnable {
  final Audio297818 activity;
  final AudioItem audioItem;

  Audio297818ItemInfoFallback(Audio297818 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    // Fallback that shows dialog 2 with only the item's title and description. Artist, album,
    // year and Shoutcast info are left blank.
    activity.removeDialog(3);
    // Clears the same fields that Audio297818TrackInfoListener clears, so both paths leave the
    // activity in the same state apart from artist, album and year.
    activity.pendingItem = null;
    activity.metadataTask = null;
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
