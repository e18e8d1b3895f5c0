// Stand-in for the Android support library v7 appcompat (ActionBar, with its shortened method
// names): each call sets the framework android.app.ActionBar's display options or title.
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows the home area. */
	public void a() {
		bar.setDisplayShowHomeEnabled(true);
	}

	/** Shows the title. */
	public void b() {
		bar.setDisplayShowTitleEnabled(true);
	}

	/** Uses the logo instead of the icon. */
	public void c(boolean useLogo) {
		bar.setDisplayUseLogoEnabled(useLogo);
	}

	/** Shows home as Up. */
	public void a(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** Makes the home button clickable. */
	public void b(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	/** Sets the title from a string resource. */
	public void a(int resId) {
		bar.setTitle(resId);
	}
}
