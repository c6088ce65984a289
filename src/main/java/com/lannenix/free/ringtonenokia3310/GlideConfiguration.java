/*
 * Hooks into Glide's module setup only to change its decoding default; component registration is
 * left empty.
 */
package com.lannenix.free.ringtonenokia3310;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Asks Glide to prefer 32-bit ARGB_8888 bitmaps, trading memory for full colour and alpha.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
        // The app adds no components of its own.
    }
}
