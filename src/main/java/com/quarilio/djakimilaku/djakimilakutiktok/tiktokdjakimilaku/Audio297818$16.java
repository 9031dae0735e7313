package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

final class Audio297818$16 implements MetadataTask.Listener {
  final Audio297818 this$0;
  final AudioItem val$audioItem;

  Audio297818$16(Audio297818 audio, AudioItem item) {
    this$0 = audio;
    val$audioItem = item;
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the message; every other code is ignored.
    switch (code) {
      case -3:
      case -1:
        this.this$0.lastErrorMessage = message;
        break;
      default:
        break;
    }
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    // The metadata is passed on together with the item this listener was created for.
    Audio297818.access$3100(this.this$0, this.val$audioItem, metadata);
  }
}
