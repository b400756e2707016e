package com.cyrevik.kholafa2;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
   @Override
   public final void a(f_2 glideBuilder) {
      // Prefer full 32-bit ARGB_8888 decoding, trading memory for colour quality.
      glideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
   }
}
