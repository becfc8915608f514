/*
 * Glide module that sets Glide to prefer ARGB_8888 decoding and registers no extra components.
 */
package com.mivorio.dev634306.app653003;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 uses four bytes per pixel, so decoded bitmaps keep full colour and alpha at a
        // higher memory cost.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
