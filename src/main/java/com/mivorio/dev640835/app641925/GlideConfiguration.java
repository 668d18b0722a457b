package com.mivorio.dev640835.app641925;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Configures Glide to decode images as ARGB_8888.
 */
public class GlideConfiguration
  implements a {
  @Override
  public final void a(final GlideBuilder builder) {
    // ARGB_8888 uses four bytes per pixel, twice RGB_565.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
