// Stand-in for the Glide image library (com.bumptech.glide.d.a, the shortened name of its
// module interface): a module configures the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

	void a(GlideBuilder builder);
}
