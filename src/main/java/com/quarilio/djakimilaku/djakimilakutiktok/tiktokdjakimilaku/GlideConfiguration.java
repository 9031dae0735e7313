/*
 * Makes Glide prefer 32-bit ARGB_8888 bitmaps when it decodes images, and registers no extra
 * components.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
   @Override
   public final void applyOptions(Context context, GlideBuilder builder) {
      // PREFER is a preference, so Glide may still decode in another format when it cannot use
      // this one.
      builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
   }

   @Override
   public void registerComponents(Context context, Glide glide) {
      // No components are registered; Glide's defaults stay.
   }
}
