/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast;
 * the track-info fields stay untouched.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.widget.Toast;

final class Audio297818TrackInfoFailure implements Runnable {
  final Audio297818 activity;

  Audio297818TrackInfoFailure(Audio297818 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
