package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.widget.Toast;

final class Audio297818$19 implements Runnable {
  final Audio297818 this$0;

  Audio297818$19(Audio297818 audio) {
    this$0 = audio;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
