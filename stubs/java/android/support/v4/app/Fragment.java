// Stand-in for the Android support library v4 (Fragment): the framework's android.app.Fragment,
// managed by the activity's framework FragmentManager.
package android.support.v4.app;

/**
 * A subclass of android.app.Fragment, unlike the library's own Fragment class, which does not
 * extend it.
 */
public class Fragment extends android.app.Fragment {
}
