package com.AlteZo;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Prefers ARGB_8888 decoding, which keeps alpha at 4 bytes per pixel.
     */
    @Override
    public final void a(f_2 builder) {

        // Set decoding options.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
