// Stand-in for the Glide image library (GlideBuilder): holds the decode format a Glide module
// sets; the app loads no images through Glide, so nothing reads it.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

	/** The preferred bitmap decode format. */
	public DecodeFormat g;
}
