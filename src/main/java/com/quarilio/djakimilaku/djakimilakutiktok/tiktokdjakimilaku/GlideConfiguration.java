package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
   @Override
   public final void a(f_2 f) {
      // PREFER_ARGB_8888 costs four bytes per pixel, so a 1000x1000 image takes about 4 MB.
      f.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
   }
}
