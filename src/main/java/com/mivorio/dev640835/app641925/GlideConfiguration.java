/*
 * A Glide module that asks Glide to decode bitmaps as ARGB_8888 when Glide is built.
 */
package com.mivorio.dev640835.app641925;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures Glide to decode images as ARGB_8888.
 */
public class GlideConfiguration
  implements GlideModule {
  @Override
  public final void applyOptions(final Context context, final GlideBuilder builder) {
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide's default components stay unchanged.
   */
  @Override
  public final void registerComponents(final Context context, final Glide glide) {
  }
}
