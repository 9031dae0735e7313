package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

final class Audio297818$17 implements TrackInfoListener {
  final Audio297818 this$0;
  final AudioItem val$audioItem;

  Audio297818$17(Audio297818 audio, AudioItem item) {
    this$0 = audio;
    val$audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.this$0.removeDialog(3);
    Audio297818.access$5100(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // A null trackInfo leaves artist, album and genre as empty strings, not null.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.genre;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Audio297818.access$4900(this.this$0);
    // showingTrackInfo is set only after all info fields are filled.
    this.this$0.showingTrackInfo = true;
    Audio297818.access$5300(this.this$0);
    this.this$0.showDialog(2);
  }
}
