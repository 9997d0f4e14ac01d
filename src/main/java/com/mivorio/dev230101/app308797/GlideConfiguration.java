package com.mivorio.dev230101.app308797;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Decode with the ARGB_8888 preference: alpha plus eight bits per channel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
