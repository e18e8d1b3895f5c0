// Stand-in for a Square library class (com.squareup.a.a, a shortened name): the application only
// keeps a reference to its shared instance a, so that is all there is.
package com.squareup.a;

public final class a {

	public static final a a = new a();

	private a() {
	}
}
