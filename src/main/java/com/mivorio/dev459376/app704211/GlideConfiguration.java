package com.mivorio.dev459376.app704211;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Stores PREFER_ARGB_8888 on the builder, which favours full 32-bit colour decoding.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
