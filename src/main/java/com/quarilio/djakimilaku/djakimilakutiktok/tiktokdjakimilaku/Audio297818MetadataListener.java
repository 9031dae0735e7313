/*
 * Routes a metadata task's callbacks back to the Audio297818 activity for the one AudioItem it was
 * built with. It keeps no state beyond those two references.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

final class Audio297818MetadataListener implements MetadataTask.Listener {
  final Audio297818 activity;
  final AudioItem audioItem;

  Audio297818MetadataListener(Audio297818 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the message; every other code is ignored.
    switch (code) {
      case -3:
      case -1:
        // Overwrites any earlier message, so only the latest one is kept.
        activity.lastErrorMessage = message;
        break;
      default:
        break;
    }
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    // The metadata is passed on together with the item this listener was created for.
    activity.onTrackInfoReady(audioItem, metadata);
  }
}
