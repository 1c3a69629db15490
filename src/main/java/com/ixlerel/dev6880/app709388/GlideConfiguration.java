package com.ixlerel.dev6880.app709388;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        // Asks for full 32-bit ARGB_8888 bitmaps when decoding images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
