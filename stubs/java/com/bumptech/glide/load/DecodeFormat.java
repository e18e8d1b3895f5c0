// Stand-in for the Glide image library (DecodeFormat): the bitmap decode format preference.
package com.bumptech.glide.load;

public enum DecodeFormat {
	PREFER_ARGB_8888
}
