package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

final class Audio297818$18 implements Runnable {
  final Audio297818 this$0;
  final AudioItem val$audioItem;

  Audio297818$18(Audio297818 audio, AudioItem item) {
    this$0 = audio;
    val$audioItem = item;
  }

  @Override
  public final void run() {
    // Fallback that shows dialog 2 with only the item's title and description. Artist, album,
    // genre and comment are left blank.
    this.this$0.removeDialog(3);
    Audio297818.access$5100(this.this$0);
    Audio297818.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Audio297818.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
